// Stand-in for Minecraft's EntityPose (intermediary class_4050): STANDING and SLEEPING.
package net.minecraft;

public enum class_4050 {
    field_18076,
    field_18078
}
