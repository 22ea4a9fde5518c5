/*
 * Reads a texture's pixels back from the GPU into a SkinImage. It reports only the size when the
 * texture is too large or its size is not one the preset repository knows. read saves the active
 * unit, the texture binding, the pack buffer binding and the pack alignment, then works on unit 0.
 * It restores all of them in finally on every return path. Result separates the three outcomes:
 * not uploaded, size only, or image.
 */
package daldelin.dress.client.skin;

import com.mojang.blaze3d.platform.GlStateManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1044;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL21;

import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.skin.SkinImage;

/**
 * Читает уже загруженную в GPU текстуру обратно в {@link SkinImage}.
 * Затронутое состояние GL восстанавливается.
 */
@Environment(EnvType.CLIENT)
public final class GpuSkinReader {

    /** Наибольшая сторона текстуры, которую читаем. */
    static final int MAX_SIDE = 2048;

    private GpuSkinReader() {
    }

    @Environment(EnvType.CLIENT)
    static final class Result {
        /** Текстура ещё не загружена в GPU. */
        final boolean notUploaded;
        /** Прочитанное изображение или null, если известен только размер. */
        final SkinImage image;
        /**
         * w and h are 0 for NOT_UPLOADED; in every other case they hold the texture's level 0
         * size.
         */
        final int w, h;

        private Result(boolean notUploaded, SkinImage image, int w, int h) {
            this.notUploaded = notUploaded;
            this.image = image;
            this.w = w;
            this.h = h;
        }

        static final Result NOT_UPLOADED = new Result(true, null, 0, 0);

        static Result size(int w, int h) {
            return new Result(false, null, w, h);
        }

        static Result image(SkinImage img) {
            return new Result(false, img, img.width, img.height);
        }
    }

    /**
     * Читает текстуру целиком.
     *
     * @param force читать, даже если размера нет в репозитории пресетов
     */
    static Result read(class_1044 texture, PresetRepository.Index repo, boolean force) {
        int prevUnit = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTex = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        int pbo = GlStateManager._getInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int packAlignment = GlStateManager._getInteger(GL11.GL_PACK_ALIGNMENT);
        try {
            if (pbo != 0) {
                // Привязанный PBO перехватил бы чтение пикселей.
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            }
            GlStateManager._bindTexture(texture.method_4624());
            int w = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // A non-positive width or height at level 0 is reported as NOT_UPLOADED.
            if (w <= 0 || h <= 0) {
                return Result.NOT_UPLOADED;
            }
            // Example: a 4096x64 texture returns size only, even with force. A 64x64 texture is
            // read when force is set or repo.hasSize(64, 64) is true.
            if (w > MAX_SIDE || h > MAX_SIDE) {
                return Result.size(w, h);
            }
            if (force || repo.hasSize(w, h)) {
                // Try-with-resources closes the temporary image after its pixels are copied out.
                // Normalization zeroes fully transparent pixels in the copy.
                try (class_1011 img = new class_1011(class_1011.class_1012.field_4997, w, h, false)) {
                    img.method_4327(0, false);
                    return Result.image(NativeImages.toSkinImage(img, true));
                }
            }
            return Result.size(w, h);
        } finally {
            // Pack alignment goes back to the value read at entry before the bindings are
            // restored.
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, packAlignment);
            if (pbo != 0) {
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
            }
            GlStateManager._bindTexture(prevTex);
            GlStateManager._activeTexture(prevUnit);
        }
    }
}
