/*
 * Holds all mutable runtime state for one player's dress: skin and texture identifiers, the preset
 * and mesh, eye painting, the physics simulation with its snapshot exchange, pose frames, render
 * and LOD state, and gate and exit diagnostics. The constructor requires a UUID and derives the
 * body texture identifier from it. Fields that SimJob touches from a worker are atomics or
 * volatile (jobRunning, resetRequested, faultPending), so the render thread sees its results.
 * DressRegistry increments generation when it drops a record, so a holder can tell that a record
 * has been removed.
 */
package daldelin.dress.client.runtime;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_8685;

import daldelin.dress.client.render.RenderState;
import daldelin.dress.client.skin.SkinTrack;
import daldelin.dress.core.runtime.LodBands;
import daldelin.dress.mesh.DressMesh;
import daldelin.dress.mesh.MeshEmitter;
import daldelin.dress.mesh.PassKind;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.PoseFrame;
import daldelin.dress.pose.PoseMode;
import daldelin.dress.preset.Preset;
import daldelin.dress.sim.DressSim;
import daldelin.dress.sim.SimSnapshot;
import daldelin.dress.sim.SnapshotExchange;
import daldelin.dress.skin.SkinImage;
import daldelin.dress.texture.BlinkClock;
import daldelin.dress.texture.EyePainter;

/**
 * Состояние рантайма одного игрока; записи выдаёт {@link DressRegistry} по UUID.
 */
@Environment(EnvType.CLIENT)
public final class PlayerDress {
    /**
     * Combined with "body/" and the UUID in the constructor to form bodyId, so each player gets a
     * distinct body identifier under this namespace.
     */
    static final String NAMESPACE = "votivedress";
    public final UUID uuid;

    /**
     * Volatile so a state written on one thread is visible to readers on any other thread.
     */
    public volatile DressState state = DressState.NONE;

    /** Увеличивается при удалении записи из {@link DressRegistry}. */
    public volatile int generation;

    public class_2960 sourceSkinId;
    public class_2960 bodyId;
    public class_2960 atlasId;
    public final SkinTrack track = new SkinTrack();
    public class_1043 bodyTexture;
    public SkinImage bodyImage;
    public String atlasHash16;
    public class_8685 substCache;
    public class_8685 modelCache;
    public boolean forcedBinding;

    public Preset preset;

    public DressMesh mesh;

    public MeshEmitter emitter;
    public EyePainter eyes;
    public BlinkClock blink;
    public int[][] eyeRows;
    public int eyeKey = Integer.MIN_VALUE;

    public DressSim sim;
    public SnapshotExchange exchange;
    public SimSnapshot frameSnapshot;

    /** Задача шага физики, см. {@link SimJob}. */
    public SimJob job;

    /** Позы, между которыми {@link SimJob} делает шаг. */
    public final PoseFrame jobPrev = new PoseFrame();
    /**
     * Final and reused for every step: SimJob resets the sim to jobNext when a reset was
     * requested, then advances from jobPrev to jobNext.
     */
    public final PoseFrame jobNext = new PoseFrame();

    /** Сбрасывается {@link SimJob} по завершении шага. */
    public final AtomicBoolean jobRunning = new AtomicBoolean();

    /** Запрос сброса симуляции перед следующим шагом. */
    public final AtomicBoolean resetRequested = new AtomicBoolean();

    /** Выставляется {@link SimJob} при сбое шага. */
    public volatile boolean faultPending;

    public int starveFrames;
    public long simBlockedUntilNanos;

    public final long[] faultTimes = new long[3];

    public long schedSeenAdvances;
    public long schedSeenDrops;

    /** Принудительный режим позы игрока; null — не задан. */
    public volatile PoseMode forcedMode;

    public final PoseFrame lastPose = new PoseFrame();

    public final BodyFrames currentFrames = new BodyFrames();

    /**
     * -1 never equals any FrameClock.frame() value, because that counter starts at 0 and only
     * increments; the first world frame therefore never looks already handled.
     */
    public long lastSampledFrame = -1L;
    public long lastDrawnFrame = -1L;
    public long lastEmitFrame = -1L;
    public long poseSeq;
    public PassKind lastPosePass;

    /** Рендер-стейт — см. {@link RenderState}. */
    public final RenderState render = new RenderState();

    public volatile PassKind lastPass;

    public volatile int lastGateReason;
    public volatile int lastExitReason;
    public volatile long lastGateFrame;
    public volatile long lastExitFrame;

    public final LodBands.State lod = new LodBands.State();
    public boolean hasPhysicsCloak;

    public PlayerDress(UUID uuid) {
        if (uuid == null) {
            // The UUID is both the registry key and part of bodyId, so a null UUID is refused
            // before any field is set.
            throw new IllegalArgumentException("PlayerDress: uuid == null");
        }
        this.uuid = uuid;
        // For example, for UUID u the path is "body/" followed by u's string form, in the
        // NAMESPACE namespace.
        bodyId = class_2960.method_60655(NAMESPACE, "body/" + uuid);
    }

    @Override
    public String toString() {
        // Reads preset once into a local, so the null check and the name read use the same
        // reference even if the field changes meanwhile.
        Preset p = preset;
        return "PlayerDress[" + uuid + ", " + state
                + ", поколение " + generation + (p == null ? "" : ", пресет " + p.name) + ']';
    }
}
