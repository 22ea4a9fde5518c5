package daldelin.dress.client.skin;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import daldelin.dress.client.Guard;
import daldelin.dress.client.DaldelinDressClient;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.render.DressGate;
import daldelin.dress.client.render.RenderWindow;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.core.DressLog;

/**
 * Подмена текстур скина в {@code getSkinTextures}. Внутри окна рендера
 * одетого игрока тело заменяется текстурой из {@link PlayerDress}; вне окна
 * своему игроку при взведённом флаге подменяется только модель на SLIM.
 * Подменённые записи кэшируются в {@link PlayerDress} и пересобираются
 * только при изменении исходных полей.
 */
@Environment(EnvType.CLIENT)
public final class SkinSubstitution {

    // вне окна рендера: подменять ли модель своего игрока
    private static volatile boolean selfSkinModelActive;

    /**
     * Volatile without a lock, so two threads may both log; infoOnce is keyed as well.
     */
    private static volatile boolean hookSeen;

    private SkinSubstitution() {
    }

    public static class_8685 substitute(class_742 player, class_8685 orig) {
        // The null check on player comes before the try, because the catch uses player.method_5667().
        if (Guard.hooksDisabled || orig == null || player == null) return orig;
        try {
            // подмена только на рендер-треде
            if (!RenderSystem.isOnRenderThread()) return orig;
            if (!hookSeen) { hookSeen = true;
                DressLog.infoOnce("hook-active:getSkinTextures", "хук getSkinTextures активен"); }

            RenderWindow.Entry top = RenderWindow.top();
            // Without a render window, only the model swap can apply, and only while the flag is
            // set.
            if (top == null) return selfSkinModelActive ? outsideWindow(player, orig) : orig;
            // The player is compared by reference; any gate other than DRESS keeps the original.
            if (top.player != player || top.gate != DressGate.Result.DRESS) return orig;

            PlayerDress dress = top.dress;
            if (dress == null || dress.state != DressState.READY
                || dress.bodyTexture == null || dress.bodyId == null) return orig;

            // исходный скин должен совпадать с тем, из которого собран dress
            if (!orig.comp_1626().equals(dress.sourceSkinId)) return orig;
            // финальная текстура окна, если задана, должна быть нашей
            if (top.finalBodyTexture != null && !top.finalBodyTexture.equals(dress.bodyId))
                return orig;

            // источник 'C' со slim-пресетом — модель SLIM, иначе модель исходной записи
            class_8685.class_7920 model = dress.track.source == 'C' && dress.preset != null
                    && dress.preset.header.slim
                    ? class_8685.class_7920.field_41122 : orig.comp_1629();

            // кэш подменённой записи: пересобирается только при изменении полей
            class_8685 cached = dress.substCache;
            // Any change in the body id, model or original fields rebuilds the entry; bodyId and
            // model are compared by reference.
            if (cached != null && cached.comp_1626() == dress.bodyId
                && cached.comp_1629() == model
                && cached.comp_1630() == orig.comp_1630()
                && Objects.equals(cached.comp_1911(), orig.comp_1911())
                && Objects.equals(cached.comp_1627(), orig.comp_1627())
                && Objects.equals(cached.comp_1628(), orig.comp_1628()))
                return cached;
            dress.substCache = new class_8685(dress.bodyId, orig.comp_1911(), orig.comp_1627(), orig.comp_1628(), model, orig.comp_1630());
            return dress.substCache;
        } catch (Throwable t) {
            // On any failure the original entry is returned, so the skin still renders.
            Guard.fault("substitute", player.method_5667(), t);
            return orig;
        }
    }

    /** Включает подмену модели своего игрока вне окна рендера. */
    static void setSelfSkinModelActive(boolean on) {
        // Read from the render thread, hence the volatile field.
        selfSkinModelActive = on;
    }

    /**
     * Вне окна рендера: свой игрок с READY-dress из источника 'C' на
     * slim-пресете получает модель SLIM, остальные поля — из исходной записи.
     */
    private static class_8685 outsideWindow(class_742 player, class_8685 orig) {
        class_310 mc = class_310.method_1551();
        // The model is swapped only for the own player, and only when the original is not already
        // SLIM.
        if (player != mc.field_1724 || orig.comp_1629() == class_8685.class_7920.field_41122) return orig;
        if (!DaldelinDressClient.operational || !DressConfig.current().enabled) return orig;

        PlayerDress dress = DressRegistry.get(player.method_5667());
        if (dress == null || dress.state != DressState.READY
            || dress.track.source != 'C' || dress.preset == null
            || !dress.preset.header.slim) return orig;

        // This cache is kept apart from substCache, so in-window and out-of-window entries do not
        // evict each other.
        class_8685 cache = dress.modelCache;
        if (cache != null && cache.comp_1626().equals(orig.comp_1626())
            && Objects.equals(cache.comp_1627(), orig.comp_1627())
            && Objects.equals(cache.comp_1628(), orig.comp_1628())
            && Objects.equals(cache.comp_1911(), orig.comp_1911())
            && cache.comp_1630() == orig.comp_1630()) return cache;

        return dress.modelCache = new class_8685(
            orig.comp_1626(), orig.comp_1911(), orig.comp_1627(), orig.comp_1628(),
            class_8685.class_7920.field_41122, orig.comp_1630());
    }
}
