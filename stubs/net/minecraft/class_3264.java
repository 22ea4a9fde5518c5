// Stand-in for Minecraft's ResourceType (intermediary class_3264): only CLIENT_RESOURCES is used.
package net.minecraft;

public enum class_3264 {
    field_14188
}
