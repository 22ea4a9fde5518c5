/*
 * Accumulates per-pass render diagnostics for one player's dress and formats them for the status
 * command. pass records each draw into arrays indexed by the PassKind ordinal, covering the frame
 * stamp, quad count, smoothed time and render path, and it also updates running counters.
 * appendStatus prints those arrays in ORDER followed by the exit, skip and error counters.
 * resetCalls and appendCalls handle a separate per-pass call counter that is cleared together with
 * a log window start.
 */
package daldelin.dress.client.render;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.client.compat.FirstPersonBridge;
import daldelin.dress.client.compat.IrisBridge;
import daldelin.dress.client.compat.PortalsBridge;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.mesh.EmitParams;
import daldelin.dress.mesh.PassKind;

/**
 * Диагностика рендера по пассам; из неё собирается строка {@code /daldelin status}.
 */
@Environment(EnvType.CLIENT)
public final class RenderDiag {
    /** Коэффициент сглаживания EMA времени пасса. */
    static final float EMA_ALPHA = 0.1f;

    /** Порядок пассов в строке статуса. */
    static final PassKind[] ORDER = {
        PassKind.MAIN, PassKind.SHADOW, PassKind.FIRST_PERSON, PassKind.GUI, PassKind.PORTAL_NESTED,
    };

    /** Последний кадр пасса; 0 = пасс ещё не рисовался. */
    public final long[] frame = new long[6];
    /**
     * All per-pass arrays have six slots, one per pass kind named in appendCalls, and a kind with
     * ordinal 6 or higher would overflow them.
     */
    public final int[] quads = new int[6];
    /** float-ms, EMA. */
    public final float[] emaMs = new float[6];
    /** Путь последнего draw'а. */
    public final byte[] path = new byte[6];

    /**
     * Exit counters that appear in the status line as tex, hidden and swim.
     */
    public int exitTexture;
    public int exitBodyHidden;
    public int exitSwimFp;
    public long skippedQuads;
    public int nanSkips;
    public int errors;
    /** Возраст слепка в кадрах, −1 = ещё не было. */
    public long snapAgeFrames = -1;
    /** Наибольший радиус в блоках. */
    public float maxRadiusBlocks;

    /** Вызовы рендера платья по пассам с последнего сброса. */
    final int[] calls = new int[6];

    /**
     * Zeroes every call counter and opens the log window, recording its start time and advance
     * count together so they stay consistent.
     */
    void resetCalls(long nowNanos, long advances) {
        Arrays.fill(calls, 0);
        logOpen = true;
        logNanos = nowNanos;
        logAdvances = advances;
    }

    /**
     * Set only by resetCalls, always as a group.
     */
    boolean logOpen;
    long logNanos;
    long logAdvances;

    /**
     * Records one finished pass; kind.ordinal() selects the slot in every per-pass array.
     */
    public void pass(PassKind kind, int quads, long nanos, byte path, EmitParams p) {
        int i = kind.ordinal();
        float ms = nanos / 1_000_000f;
        // The first draw of a pass, when its frame is still 0, takes the sample directly. Later
        // samples are smoothed, so a previous 2.0 ms and a new 4.0 ms give 2.0 + 0.1 × 2.0 = 2.2
        // ms.
        emaMs[i] = frame[i] == 0 ? ms : emaMs[i] + EMA_ALPHA * (ms - emaMs[i]);
        long f = FrameClock.frame();
        // A real frame 0 is stored as 1, so the slot still counts as drawn.
        frame[i] = f == 0 ? 1 : f; // 0 зарезервирован под «не рисовался»
        this.quads[i] = quads;
        this.path[i] = path;
        // Skipped quads accumulate across all passes. Invalid nodes only bump nanSkips; otherwise
        // the radius is overwritten with this pass's value converted from pixels by unit, so 24 px
        // at unit 0.0625 gives 1.5 blocks.
        skippedQuads += p.outSkipped;
        if (p.outNodesInvalid) nanSkips++;
        else maxRadiusBlocks = (float) (p.outMaxRadiusPx * p.unit);
    }

    /** Секция рендера для {@code /daldelin status}. «—» = пасс ещё не рисовался. */
    public void appendStatus(StringBuilder sb) {
        DressConfig cfg = DressConfig.current();
        sb.append("render: path=").append(Sinks.activePathName())
            .append(" iris=").append(IrisBridge.shaderPackInUse() ? "pack" : "off")
            .append(" shadow=").append(cfg.shadow == DressConfig.ShadowMode.OFF ? "off" : "on")
            .append(" fp=").append(FirstPersonBridge.state())
            .append(" portals=").append(PortalsBridge.state());
        // ORDER leaves out EMERGE, so the status line shows five passes.
        for (PassKind kind : ORDER) {
            int i = kind.ordinal();
            sb.append(" | ").append(label(kind));
            if (frame[i] == 0) {
                sb.append(" —");
                continue;
            }
            sb.append(" q=").append(quads[i])
                .append(' ').append(String.format(Locale.ROOT, "%.2f", emaMs[i])).append("ms")
                .append(" f=").append(frame[i]);
            // Only the vanilla path is flagged; other paths print nothing extra.
            if (path[i] == Sinks.PATH_VANILLA) sb.append(" vanilla");
        }
        sb.append(" | exits tex=").append(exitTexture)
            .append(" hidden=").append(exitBodyHidden)
            .append(" swim=").append(exitSwimFp)
            .append(" | skipped=").append(skippedQuads)
            .append(" nan=").append(nanSkips)
            .append(" err=").append(errors)
            // «—» = снимка ещё не было
            .append(" | snapAge=");
        // A snapshot age of -1 means none yet and prints as a dash.
        if (snapAgeFrames < 0) sb.append('—');
        else sb.append(snapAgeFrames);
        sb.append(" maxR=").append(String.format(Locale.ROOT, "%.2f", maxRadiusBlocks)).append("bl");
    }

    /** Счётчики вызовов по пассам с последнего сброса. */
    void appendCalls(StringBuilder sb) {
        // Unlike the status line, this list includes EMERGE and starts with SHADOW.
        sb.append("SHADOW ").append(calls[PassKind.SHADOW.ordinal()])
            .append(" · MAIN ").append(calls[PassKind.MAIN.ordinal()])
            .append(" · FIRST_PERSON ").append(calls[PassKind.FIRST_PERSON.ordinal()])
            .append(" · GUI ").append(calls[PassKind.GUI.ordinal()])
            .append(" · PORTAL ").append(calls[PassKind.PORTAL_NESTED.ordinal()])
            .append(" · EMERGE ").append(calls[PassKind.EMERGE.ordinal()]);
    }

    private static String label(PassKind kind) {
        // в статусе PORTAL_NESTED показывается коротко
        return kind == PassKind.PORTAL_NESTED ? "PORTAL" : kind.name();
    }
}
