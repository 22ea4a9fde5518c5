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

    /** Начать пасс с заданным буфером, аффинным преобразованием, overlay и освещением. */
    boolean begin(class_4588 vanillaSolid, PassAffine affine, int overlay, int light);

    /** Сколько квадов записано. */
    int quads();
}
