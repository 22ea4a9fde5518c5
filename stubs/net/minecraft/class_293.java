// Stand-in for Minecraft's VertexFormat (intermediary class_293): compared by identity only.
package net.minecraft;

public class class_293 {
    class_293() {
    }
}
