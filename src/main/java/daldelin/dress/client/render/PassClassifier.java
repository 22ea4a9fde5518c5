package daldelin.dress.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8251;

import daldelin.dress.client.compat.FirstPersonBridge;
import daldelin.dress.client.compat.IrisBridge;
import daldelin.dress.client.compat.PortalsBridge;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.mesh.PassKind;

/**
 * Классификация пасса: сначала явные признаки мостов (порталы, тень Iris),
 * затем по сортировке вершин {@link RenderSystem#getVertexSorting()} мировой проход
 * отличается от GUI.
 */
@Environment(EnvType.CLIENT)
public final class PassClassifier {
    private PassClassifier() {}

    /** Пасс, в котором сейчас рисуется игрок. */
    public static PassKind classify(class_742 player) {
        // The order matters: emerge wins over shadow, and an Iris shadow pass inside a portal
        // counts as SHADOW rather than PORTAL_NESTED.
        if (PortalsBridge.emergeBypass()) return PassKind.EMERGE;
        if (IrisBridge.shadowPass()) return PassKind.SHADOW;
        if (PortalsBridge.passDepth() > 0) return PassKind.PORTAL_NESTED;
        // Outside the world, or with vertex sorting field_43361, the pass falls through to GUI.
        if (FrameClock.inWorld() && RenderSystem.getVertexSorting() != class_8251.field_43361) {
            class_310 mc = class_310.method_1551();
            // первое лицо — только для сущности камеры, когда мост первого лица рисует игрока
            if (mc != null
                && player == mc.method_1560()
                && FirstPersonBridge.renderingPlayer()) return PassKind.FIRST_PERSON;
            return PassKind.MAIN;
        }
        return PassKind.GUI;
    }
}
