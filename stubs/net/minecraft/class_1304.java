// Stand-in for Minecraft's EquipmentSlot (intermediary class_1304): only CHEST is used.
package net.minecraft;

public enum class_1304 {
    field_6174
}
