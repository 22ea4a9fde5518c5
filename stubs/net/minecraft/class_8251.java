// Stand-in for Minecraft's VertexSorter (intermediary class_8251): only compared by identity here.
package net.minecraft;

public interface class_8251 {
    /** VertexSorter.BY_Z, the sorting GUI rendering sets. */
    class_8251 field_43361 = new class_8251() {
    };
}
