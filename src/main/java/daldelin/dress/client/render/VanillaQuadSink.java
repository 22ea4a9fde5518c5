/*
 * Sinks.select uses this vertex sink as its fallback: begin stores the consumer, transform, light
 * and overlay and resets the quad count, each quad call transforms four vertices and writes them
 * one by one, and end drops the consumer and transform. Call begin before quad.
 */
package daldelin.dress.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

import daldelin.dress.mesh.PassAffine;

// Ванильный PassSink: преобразует вершины квада через PassAffine и пишет их
// в VertexConsumer по одной.
@Environment(EnvType.CLIENT)
public final class VanillaQuadSink implements PassSink {

    static final byte PATH = Sinks.PATH_VANILLA;

    private class_4588 consumer;
    private PassAffine transform;
    private int light;
    private int overlay;
    private int quads;

    /**
     * Four vertices of three floats each fill 12 slots; the buffers are reused on every quad, so
     * xyz and nrm need at least 12 entries and uv at least 8.
     */
    private final float[] positionBuf = new float[12];
    private final float[] normalBuf = new float[12];

    VanillaQuadSink() {
    }

    @Override
    public boolean begin(class_4588 consumer, PassAffine transform, int light, int overlay) {
        // On false the previous consumer, transform and count stay as they were.
        if (consumer == null || transform == null) {
            return false;
        }
        this.consumer = consumer;
        this.transform = transform;
        this.light = light;
        this.overlay = overlay;
        this.quads = 0;
        return true;
    }

    @Override
    public void quad(float[] xyz, float[] uv, float[] nrm, int argb) {
        class_4588 target = this.consumer;
        PassAffine affine = this.transform;
        if (target == null || affine == null) {
            throw new IllegalStateException("VanillaQuadSink.quad без begin");
        }
        float[] positions = positionBuf;
        float[] normals = normalBuf;
        // сначала преобразуем все четыре вершины
        for (int j = 0; j < 4; j++) {
            // Vertex j reads its floats at offset 3*j: for j = 2 that is xyz[6..8], while its uv
            // pair is at 2*j, uv[4..5].
            int o = 3 * j;
            affine.pos(xyz[o], xyz[o + 1], xyz[o + 2], positions, o);
            affine.normal(nrm[o], nrm[o + 1], nrm[o + 2], normals, o);
        }
        // затем пишем их в consumer
        int overlayValue = this.overlay;
        int lightValue = this.light;
        for (int j = 0; j < 4; j++) {
            int o = 3 * j;
            int uvIndex = 2 * j;
            target.method_23919(positions[o], positions[o + 1], positions[o + 2], argb,
                    uv[uvIndex], uv[uvIndex + 1], overlayValue, lightValue,
                    normals[o], normals[o + 1], normals[o + 2]);
        }
        this.quads++;
    }

    @Override
    public void end() {
        // After end, quad throws IllegalStateException until begin runs again.
        this.consumer = null;
        this.transform = null;
        // quads сохраняется до следующего begin
    }

    @Override
    public int quads() {
        return this.quads;
    }

    @Override
    public byte path() {
        return PATH;
    }
}
