/*
 * Copies pixels between class_1011 native images and SkinImage arrays, swapping red and blue with
 * SkinImage.swapRB on each pixel in both directions. write checks the rectangle against both
 * images before touching any pixel. The decode methods load a PNG into a native image that is
 * closed after conversion.
 */
package daldelin.dress.client.skin;

import java.io.IOException;
import java.io.InputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import daldelin.dress.skin.SkinImage;

/**
 * Перевод между нативными изображениями и {@link SkinImage}.
 */
@Environment(EnvType.CLIENT)
public final class NativeImages {

    private NativeImages() {
    }

    /**
     * Копирует прямоугольник из {@code src} в те же координаты {@code dst}.
     */
    static void write(SkinImage src, class_1011 dst, int x, int y, int w, int h) {
        // A zero width or height passes the check and copies nothing; a negative size or any
        // overrun of either image throws.
        if (x < 0 || y < 0 || w < 0 || h < 0
            || x + w > src.width || y + h > src.height
            || x + w > dst.method_4307() || y + h > dst.method_4323()) {
            throw new IllegalArgumentException("NativeImages.write: прямоугольник "
                + x + "," + y + " " + w + "x" + h + " вне " + src + " или " + dst.method_4307() + "x" + dst.method_4323());
        }
        int[] argb = src.argb;
        int sw = src.width;
        for (int yy = y; yy < y + h; yy++) {
            // argb is row-major with stride src.width, so pixel (xx, yy) sits at index yy * width
            // + xx.
            int row = yy * sw;
            for (int xx = x; xx < x + w; xx++) {
                dst.method_4305(xx, yy, SkinImage.swapRB(argb[row + xx]));
            }
        }
    }

    /**
     * Копирует RGBA-изображение в {@link SkinImage}; другие форматы отклоняются.
     *
     * @param normalize обнулять полностью прозрачные пиксели
     */
    static SkinImage toSkinImage(class_1011 img, boolean normalize) {
        if (img.method_4318() != class_1011.class_1012.field_4997) {
            throw new IllegalArgumentException("NativeImages.toSkinImage: формат " + img.method_4318() + ", нужен RGBA");
        }
        int w = img.method_4307();
        int h = img.method_4323();
        // multiplyExact throws ArithmeticException when width times height overflows int, instead
        // of allocating a wrong-sized array.
        int[] pixels = new int[Math.multiplyExact(w, h)];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int c = SkinImage.swapRB(img.method_4315(x, y));
                // Example: with normalize set, a pixel whose alpha byte is 0, such as 0x00FF0000,
                // is stored as 0. Pixels with any nonzero alpha are kept as converted.
                pixels[row + x] = normalize && c >>> 24 == 0 ? 0 : c;
            }
        }
        return new SkinImage(w, h, pixels);
    }

    /** Декодирует PNG с обнулением прозрачных пикселей. */
    static SkinImage decode(InputStream in) throws IOException {
        try (class_1011 img = class_1011.method_4309(in)) {
            return toSkinImage(img, true);
        }
    }

    /**
     * Декодирует PNG без изменения пикселей.
     */
    public static SkinImage decodeRaw(InputStream in) throws IOException {
        try (class_1011 img = class_1011.method_4309(in)) {
            return toSkinImage(img, false);
        }
    }
}
