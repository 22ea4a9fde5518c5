// Stand-in for Minecraft's NativeImage (intermediary class_1011): RGBA pixels held as ABGR ints (the byte order
// R,G,B,A read as a little-endian int), PNG reading through javax.imageio, and upload/readback through the
// in-memory GL texture store behind GlStateManager.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;

public final class class_1011 implements AutoCloseable {

    /** NativeImage.Format; only RGBA is used. */
    public enum class_1012 {
        field_4997
    }

    private final class_1012 format;
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.multiplyExact(width, height)];
    }

    /** read(stream): decodes a PNG into an RGBA image. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage png = ImageIO.read(stream);
        if (png == null) {
            throw new IOException("not a readable image");
        }
        class_1011 img = new class_1011(class_1012.field_4997, png.getWidth(), png.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int argb = png.getRGB(x, y);
                img.pixels[y * img.width + x] = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        }
        return img;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public class_1012 method_4318() {
        return format;
    }

    /** getColor(x, y) as ABGR. */
    public int method_4315(int x, int y) {
        return pixels()[index(x, y)];
    }

    /** setColor(x, y, abgr). */
    public void method_4305(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    /** loadFromTextureImage: reads the bound GL texture's level into this image. */
    public void method_4327(int level, boolean removeAlpha) {
        int[] px = pixels();
        GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 4);
        GlStateManager.getTexImage(level, px);
        if (removeAlpha) {
            for (int i = 0; i < px.length; i++) {
                px[i] |= 0xFF000000;
            }
        }
    }

    /** upload: writes the width x height block at (skipPixels, skipRows) into the bound texture at (offsetX, offsetY). */
    public void method_22619(int level, int offsetX, int offsetY, int skipPixels, int skipRows, int w, int h,
                             boolean blur, boolean clamp, boolean mipmap, boolean close) {
        int[] px = pixels();
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, width);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
        GlStateManager.texSubImage(level, offsetX, offsetY, w, h, px);
        if (close) {
            close();
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }
}
