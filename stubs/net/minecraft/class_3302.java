// Stand-in for Minecraft's ResourceReloader (intermediary class_3302): a supertype only here.
package net.minecraft;

public interface class_3302 {
}
