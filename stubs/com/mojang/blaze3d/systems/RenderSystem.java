// Stand-in for Blaze3D's RenderSystem: which thread renders, and the vertex sorting of the current projection.
package com.mojang.blaze3d.systems;

import net.minecraft.class_8251;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static volatile Thread renderThread;
    // World rendering sorts by distance; any sorter other than BY_Z stands for that here.
    private static class_8251 vertexSorting = new class_8251() {
    };
    private static final Matrix4f projectionMatrix = new Matrix4f();

    private RenderSystem() {
    }

    /** Marks the calling thread as the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /** The host sets BY_Z ({@code class_8251.field_43361}) for GUI passes and another sorter for the world. */
    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorting) {
        projectionMatrix.set(matrix);
        vertexSorting = sorting;
    }

    public static class_8251 getVertexSorting() {
        return vertexSorting;
    }
}
