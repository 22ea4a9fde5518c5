package daldelin.dress.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_742;

import daldelin.dress.client.Guard;
import daldelin.dress.client.DaldelinDressClient;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.core.DressLog;

/**
 * Хук бокса видимости сущности: для игроков с готовым {@link PlayerDress} бокс расширяется
 * на {@link DressConfig#cullMarginBlocks} (с учётом масштаба), чтобы одежда не отсекалась
 * раньше времени.
 */
@Environment(EnvType.CLIENT)
public final class DressCulling {

    private DressCulling() {
    }

    private static boolean logged;

    /**
     * Возвращает расширенный бокс видимости или исходный, если хуки отключены
     * ({@link Guard#hooksDisabled}), сущность не игрок, одежда не готова или конфиг выключен.
     * При любой ошибке возвращается исходный бокс.
     */
    public static class_238 expand(class_1297 e, class_238 visibilityBox) {
        if (Guard.hooksDisabled) return visibilityBox;
        if (!(e instanceof class_742 p)) return visibilityBox; // расширяется только бокс игроков

        try {
            // This flag only stops repeat calls after the first one and is not synchronised.
            if (!logged) {
                logged = true;
                DressLog.infoOnce("hook.culling", "хук бокс видимости активен");
            }

            // A null box comes back as null, unchanged.
            if (visibilityBox == null) return null;
            if (!DaldelinDressClient.operational) return visibilityBox;

            class_310 mc = class_310.method_1551();
            if (mc == null || !mc.method_18854()) return visibilityBox; // не в потоке рендера

            PlayerDress d = DressRegistry.get(p.method_5667());
            if (d == null || d.state != DressState.READY) return visibilityBox;

            DressConfig cfg = DressConfig.current();
            if (cfg == null || !cfg.enabled) return visibilityBox;

            // Масштаб — наибольший из масштаба игрока и подсказки рендера, но не меньше 1.
            double scale = Math.max(1.0, Math.max(p.method_55693(), d.render.entryScaleHint));
            double margin = cfg.cullMarginBlocks * scale;
            // The negated comparison also rejects NaN, which a plain margin <= 0 check would let
            // through.
            if (!(margin > 0.0) || Double.isInfinite(margin)) return visibilityBox; // нулевой/NaN/бесконечный запас

            return visibilityBox.method_1014(margin);
        } catch (Throwable t) {
            Guard.fault("culling", null, t);
            return visibilityBox;
        }
    }
}
