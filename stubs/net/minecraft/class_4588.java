// Stand-in for Minecraft's VertexConsumer (intermediary class_4588): only the calls the mod makes.
package net.minecraft;

public interface class_4588 {

    /** vertex(x, y, z). */
    class_4588 method_22912(float x, float y, float z);

    /** color(argb). */
    class_4588 method_39415(int argb);

    /** normal(x, y, z). */
    class_4588 method_22914(float x, float y, float z);

    /** vertex(...) in bulk; texture, overlay and light are not modelled by this stand-in and are dropped. */
    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                              float normalX, float normalY, float normalZ) {
        method_22912(x, y, z).method_39415(color).method_22914(normalX, normalY, normalZ);
    }
}
