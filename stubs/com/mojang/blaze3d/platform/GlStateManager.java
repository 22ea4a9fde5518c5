// Stand-in for Blaze3D's GlStateManager: no GL runs; a texture store in memory answers the calls instead.
// Texture ids map to RGBA pixel arrays (ABGR ints, as NativeImage holds them) of level 0 with their size.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL21;

public final class GlStateManager {

    private static final class Texture {
        int width;
        int height;
        int[] pixels = new int[0];
    }

    private static final Map<Integer, Texture> TEXTURES = new HashMap<>();
    private static final int[] BOUND = new int[32];
    private static final Map<Integer, Integer> BUFFERS = new HashMap<>();
    private static final Map<Integer, Integer> PIXEL_STORE = new HashMap<>();
    private static int nextId = 1;
    private static int activeTexture = GL13.GL_TEXTURE0;

    private GlStateManager() {
    }

    // A real GL call off the render thread has no context; here it throws.
    private static void assertRenderThread() {
        if (!RenderSystem.isOnRenderThread()) {
            throw new IllegalStateException("GL call outside the render thread: " + Thread.currentThread().getName());
        }
    }

    public static int _getActiveTexture() {
        assertRenderThread();
        return activeTexture;
    }

    public static void _activeTexture(int unit) {
        assertRenderThread();
        activeTexture = unit;
    }

    public static void _bindTexture(int id) {
        assertRenderThread();
        BOUND[activeTexture - GL13.GL_TEXTURE0] = id;
    }

    public static void _glBindBuffer(int target, int buffer) {
        assertRenderThread();
        BUFFERS.put(target, buffer);
    }

    public static void _pixelStore(int pname, int param) {
        assertRenderThread();
        PIXEL_STORE.put(pname, param);
    }

    public static int _getInteger(int pname) {
        assertRenderThread();
        switch (pname) {
            case GL11.GL_TEXTURE_BINDING_2D:
                return BOUND[activeTexture - GL13.GL_TEXTURE0];
            case GL21.GL_PIXEL_PACK_BUFFER_BINDING:
                return BUFFERS.getOrDefault(GL21.GL_PIXEL_PACK_BUFFER, 0);
            case GL21.GL_PIXEL_UNPACK_BUFFER_BINDING:
                return BUFFERS.getOrDefault(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            default:
                // Pixel-store parameters: alignments start at 4, row length and skips at 0.
                return PIXEL_STORE.getOrDefault(pname,
                    pname == GL11.GL_PACK_ALIGNMENT || pname == GL11.GL_UNPACK_ALIGNMENT ? 4 : 0);
        }
    }

    /** Width or height of the bound 2D texture's level; 0 when no storage was allocated. */
    public static int _getTexLevelParameter(int target, int level, int pname) {
        assertRenderThread();
        Texture t = TEXTURES.get(BOUND[activeTexture - GL13.GL_TEXTURE0]);
        if (t == null || level != 0) {
            return 0;
        }
        if (pname == GL11.GL_TEXTURE_WIDTH) {
            return t.width;
        }
        if (pname == GL11.GL_TEXTURE_HEIGHT) {
            return t.height;
        }
        throw new IllegalArgumentException("texture level parameter not modelled: " + pname);
    }

    public static int _genTexture() {
        assertRenderThread();
        int id = nextId++;
        TEXTURES.put(id, new Texture());
        return id;
    }

    /** Deleting a bound texture leaves its units bound to 0, as GL does. */
    public static void _deleteTexture(int id) {
        assertRenderThread();
        TEXTURES.remove(id);
        for (int i = 0; i < BOUND.length; i++) {
            if (BOUND[i] == id) {
                BOUND[i] = 0;
            }
        }
    }

    // ---- Stand-in only: what NativeImage and NativeImageBackedTexture do through native GL. ----

    /** Allocates zeroed level-0 storage of this size for the bound texture. */
    public static void texStorage(int width, int height) {
        Texture t = bound();
        t.width = width;
        t.height = height;
        t.pixels = new int[width * height];
    }

    /**
     * Copies a width x height block from {@code src} into the bound texture at (offX, offY). The
     * source rows and skips come from the unpack pixel-store state, as glTexSubImage2D reads them.
     */
    public static void texSubImage(int level, int offX, int offY, int width, int height, int[] src) {
        Texture t = bound();
        if (level != 0) {
            throw new IllegalArgumentException("only level 0 is stored");
        }
        if (_getInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) != 0) {
            throw new IllegalStateException("an unpack buffer is bound: the upload would read from it");
        }
        if (offX < 0 || offY < 0 || offX + width > t.width || offY + height > t.height) {
            throw new IllegalArgumentException("region " + offX + "," + offY + " " + width + "x" + height
                + " outside texture " + t.width + "x" + t.height);
        }
        int rowLength = _getInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int stride = rowLength > 0 ? rowLength : width;
        int skipPixels = _getInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int skipRows = _getInteger(GL11.GL_UNPACK_SKIP_ROWS);
        for (int y = 0; y < height; y++) {
            System.arraycopy(src, (skipRows + y) * stride + skipPixels, t.pixels, (offY + y) * t.width + offX, width);
        }
    }

    /** Copies the bound texture's level into {@code dst} row after row, as glGetTexImage packs it. */
    public static void getTexImage(int level, int[] dst) {
        Texture t = bound();
        if (level != 0) {
            throw new IllegalArgumentException("only level 0 is stored");
        }
        if (_getInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING) != 0) {
            throw new IllegalStateException("a pack buffer is bound: the readback would go into it");
        }
        System.arraycopy(t.pixels, 0, dst, 0, Math.min(t.pixels.length, dst.length));
    }

    private static Texture bound() {
        assertRenderThread();
        Texture t = TEXTURES.get(BOUND[activeTexture - GL13.GL_TEXTURE0]);
        if (t == null) {
            throw new IllegalStateException("no texture bound on unit " + (activeTexture - GL13.GL_TEXTURE0));
        }
        return t;
    }
}
