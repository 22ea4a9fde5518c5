package daldelin.dress.client.skin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.client.Guard;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.texture.EyePainter;

/**
 * Каждый кадр обновляет моргание и зрачки на текстуре тела готовых слотов,
 * заливая на GPU только изменённый прямоугольник.
 */
@Environment(EnvType.CLIENT)
public final class EyeUpdater {

    /** Поворот головы в радианах на один пиксель смещения зрачка. */
    static final double RAD_PER_PX = 0.3;

    /** Глаза обновляются, только если слот выводился не раньше стольких кадров назад. */
    static final long EMIT_WINDOW_FRAMES = 2L;

    /** Изменённый прямоугольник от {@code EyePainter#paint}: x, y, w, h. */
    private static final int[] DIRTY = new int[4];

    private EyeUpdater() {
    }

    /**
     * Only READY slots with all eye data present are touched, and only if emitted within the last
     * 2 frames. Example: at frame 100, a slot last emitted at frame 97 is skipped.
     */
    public static void onFrameStart() {
        long frame = FrameClock.frame();
        double t = FrameClock.frameNanos() * 1.0e-9;

        DressConfig cfg = DressConfig.current();
        boolean on = cfg.eyes;
        // Any negative pupilSign flips direction; zero counts as positive.
        int sign = cfg.pupilSign >= 0 ? 1 : -1;

        List<PlayerDress> all = DressRegistry.all();
        int n = all.size();
        for (int i = 0; i < n; i++) {
            PlayerDress dress = all.get(i);
            if (dress.state != DressState.READY
                || dress.bodyTexture == null || dress.eyes == null
                || dress.bodyImage == null || dress.eyeRows == null || dress.blink == null) {
                continue;
            }
            if (dress.lastEmitFrame < frame - EMIT_WINDOW_FRAMES) {
                continue;
            }
            try {
                // With eyes off, the key for state 0 and pupil 0 is painted once and then skipped
                // while it stays the same.
                int state = 0;
                double pupil = 0;
                if (on) {
                    state = dress.blink.state(t);
                    // The head angle is used only after at least one pose. A non-finite angle
                    // gives pupil 0. Example: psi 0.6 rad gives pupil 2 px.
                    double psi = dress.poseSeq > 0 ? dress.currentFrames.headPsi : 0;
                    pupil = Double.isFinite(psi) ? sign * psi / RAD_PER_PX : 0;
                }
                int key = EyePainter.key(state, pupil);
                if (key == dress.eyeKey) {
                    continue;
                }
                if (dress.eyes.paint(key, dress.eyeRows, dress.bodyImage, DIRTY)) {
                    DressTextures.uploadBodyRegion(dress, DIRTY[0], DIRTY[1], DIRTY[2], DIRTY[3]);
                }
                // Stored even when paint reports no change, so the same key is not painted again.
                dress.eyeKey = key;
            } catch (Throwable ex) {
                // Сбой отключает глаза только у этого слота.
                dress.eyes = null;
                Guard.fault("eyes", dress.uuid, ex);
            }
        }
    }
}
