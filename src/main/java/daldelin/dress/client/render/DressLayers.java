package daldelin.dress.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

import daldelin.dress.mesh.PassKind;

/**
 * Выбор render layer платья по пассу.
 */
@Environment(EnvType.CLIENT)
public final class DressLayers {
    private DressLayers() {}

    /** Теневой пасс и {@code debugNoCull} получают вариант без отсечения граней, остальные — обычный. */
    public static class_1921 forPass(PassKind pass, class_2960 atlas, boolean debugNoCull) {
        // The shadow pass always gets the no-cull variant. debugNoCull forces that variant in
        // every pass.
        return !debugNoCull && pass != PassKind.SHADOW
            ? class_1921.method_23576(atlas)
            : class_1921.method_23578(atlas);
    }
}
