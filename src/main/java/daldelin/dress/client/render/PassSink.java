package daldelin.dress.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

import daldelin.dress.mesh.PassAffine;
import daldelin.dress.mesh.QuadSink;

/**
 * Приёмник квадов одного пасса рендера.
 */
@Environment(EnvType.CLIENT)
public interface PassSink extends QuadSink {
    /** Байт пути рендера этого приёмника. */
    byte path();

    /** Начать пасс с заданным буфером, аффинным преобразованием, освещением и overlay. */
    boolean begin(class_4588 consumer, PassAffine affine, int light, int overlay);

    /** Сколько квадов записано. */
    int quads();
}
