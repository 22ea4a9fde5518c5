// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): a parameter type only.
package net.minecraft;

public interface class_7157 {
}
