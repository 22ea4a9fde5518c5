/*
 * Draws a player's dress as an extra model layer, but only when the top RenderWindow entry belongs
 * to the same player, isn't an arm pass and its gate says DRESS. After checking the dress state,
 * each call samples a body pose or reuses one according to the pass kind (GUI, main or first
 * person, shadow, nested portal). It builds body frames through a BodyKinematics cached per
 * preset, keeps a simulation snapshot only when it is fresh and matches the mesh, and fills
 * EmitParams with distance, copy and backside flags. Quads are then emitted through a sink picked
 * by Sinks. Early exits stamp a reason code and frame on the PlayerDress, and throwables go to
 * onEmitError, which can quarantine a dress that keeps failing.
 */
package daldelin.dress.client.render;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_1007;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.joml.Matrix4f;

import daldelin.dress.client.Guard;
import daldelin.dress.client.compat.FirstPersonBridge;
import daldelin.dress.client.compat.PlayerAnimBridge;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.pose.PoseSampler;
import daldelin.dress.client.render.sodium.SodiumQuadSink;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.core.DressLog;
import daldelin.dress.core.runtime.LodBands;
import daldelin.dress.mesh.DressMesh;
import daldelin.dress.mesh.EmitParams;
import daldelin.dress.mesh.EmitPolicy;
import daldelin.dress.mesh.MeshEmitter;
import daldelin.dress.mesh.PassKind;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;
import daldelin.dress.pose.PoseFlags;
import daldelin.dress.pose.PoseFrame;
import daldelin.dress.preset.Preset;
import daldelin.dress.sim.DressSim;
import daldelin.dress.sim.SimSnapshot;

/**
 * Слой рендера игрока, рисующий платье поверх модели тела.
 *
 * Параметры прохода берутся из текущего окна {@link RenderWindow}; поза
 * снимается отдельно для GUI, тени, вложенных порталов и основного прохода.
 */
@Environment(EnvType.CLIENT)
public final class DressFeatureRenderer
        extends class_3887<class_742, class_591<class_742>> {

    /** Окно подсчёта ошибок эмиссии (кадры). */
    static final long QUARANTINE_WINDOW_FRAMES = 120;

    /** Число ошибок в окне, после которого платье уходит в карантин. */
    static final int QUARANTINE_ERRORS = 3;

    /** Длительность карантина (кадры). */
    static final long QUARANTINE_FRAMES = 600;

    /** Предельный возраст снапшота симуляции (нс). */
    public static final long CARRY_MAX_AGE_NANOS = 500_000_000L;

    /** Полуширина ванильного бокса отсечения (блоки). */
    static final double VANILLA_CULL_HALF_WIDTH = 0.8;

    /** Период диагностической строки счётчиков проходов (нс). */
    static final long PASSES_LOG_NANOS = 1_000_000_000L;

    /** Имена кодов {@code RenderWindow.Entry#gateReason}. */
    private static final String[] GATE_NAMES = {
            "DRESS", "NOT_READY", "DISABLED", "BRIDGE", "EMERGE", "COPY",
            "TRANSFORM", "EMF", "FORCED_HIDE", "INVISIBLE", "CLOAK",
            "GUI_OFF", "SHADOW_OFF", "DISTANCE", "CROWD", "QUARANTINE"};

    /** Имена кодов {@link PlayerDress#lastExitReason}. */
    private static final String[] EXIT_NAMES = {
            "NONE", "NO_WINDOW", "GATE", "FOREIGN_TEXTURE", "BODY_HIDDEN",
            "SWIM_FP", "NO_POSE", "ERROR"};

    /** Разовый WARN о платье шире бокса видимости. */
    private static boolean cullWarned;

    /**
     * The constructor passes ctx to super and then marks this layer through PlayerAnimBridge; if
     * that mark throws, the failure is only reported, so the layer is still built.
     */
    public DressFeatureRenderer(class_3883<class_742, class_591<class_742>> ctx) {
        super(ctx);
        try {
            PlayerAnimBridge.markNotUpperPart(this);
        } catch (Throwable t) {
            fault("feature.ctor", null, t);
        }
    }

    /** Регистрация слоя для рендерера игрока. */
    public static void register() {
        // Only renderers that are class_1007 get this layer; any other renderer type is skipped. A
        // throwable from the callback is reported through fault and not thrown further.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (type, renderer, helper, ctx) -> {
                    try {
                        if (renderer instanceof class_1007 playerRenderer) {
                            helper.register(new DressFeatureRenderer(playerRenderer));
                        }
                    } catch (Throwable t) {
                        fault("feature.register", null, t);
                    }
                });
    }

    /** Освободить нативный сборщик Sodium, если он был задействован. */
    public static void shutdown() {
        try {
            // SodiumQuadSink.free runs only when Sinks reports that the Sodium path was probed, so
            // a session that never used it skips the call.
            if (Sinks.sodiumProbed()) SodiumQuadSink.free();
        } catch (Throwable t) {
            fault("feature.shutdown", null, t);
        }
    }

    /**
     * The whole body sits in one try block. Any throwable reaches onEmitError with the dress,
     * which stays null until the gate passes, and the frame, which stays 0 if FrameClock itself
     * threw.
     */
    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light,
                            class_742 player, float limbAngle, float limbDistance,
                            float tickDelta, float animationProgress,
                            float headYaw, float headPitch) {
        // Both locals are declared outside the try so the catch at the end can read whatever
        // values they had reached when the failure happened.
        PlayerDress dress = null;
        long frame = 0L;
        try {
        frame = FrameClock.frame();

        RenderWindow.Entry window = RenderWindow.top();
        // The window must exist, must not be an arm pass and must hold this exact player instance,
        // compared by reference; otherwise the call is recorded as NO_WINDOW.
        if (window == null || window.arm || window.player != player) {
            exitNoWindow(player, frame);
            return;
        }

        DressConfig config = DressConfig.current();
        PassKind pass = window.pass;
        PlayerDress windowDress = window.dress;

        // диагностика проходов считается до гейта
        if (windowDress != null) {
            // Clearing logOpen while logging is off makes countPass reset its counters the next
            // time logging turns on, so a stale window isn't reported.
            if (config.debug.logPasses) countPass(player, windowDress, window, pass, frame);
            else windowDress.render.diag.logOpen = false;
        }

        // A failed gate is stamped on windowDress, which may be null; exit ignores a null dress.
        if (window.gate != DressGate.Result.DRESS) {
            exit(windowDress, DressGate.X_GATE, frame);
            return;
        }

        dress = windowDress;
        // With a DRESS gate but no dress attached, the call returns without any exit code.
        if (dress == null) return;

        DressMesh mesh = dress.mesh;
        MeshEmitter emitter = dress.emitter;
        class_2960 atlas = dress.atlasId;
        class_2960 bodyId = dress.bodyId;
        Preset preset = dress.preset;
        RenderState renderState = dress.render;
        // неполное состояние платья или рассинхрон эмиттера с сеткой
        if (mesh == null || emitter == null || atlas == null || bodyId == null
                || preset == null || renderState == null
                || pass == null || pass == PassKind.EMERGE
                || emitter.mesh() != mesh) {
            exit(dress, DressGate.X_GATE, frame);
            return;
        }

        // bodyId is non-null at this point, so a null finalBodyTexture also counts as a foreign
        // texture.
        if (!bodyId.equals(window.finalBodyTexture)) {
            renderState.diag.exitTexture++;
            exit(dress, DressGate.X_FOREIGN_TEXTURE, frame);
            return;
        }

        class_591<class_742> model = method_17165();
        // When the model's field_3391.field_3665 flag is false, the dress is skipped and counted
        // as a hidden-body exit.
        if (!model.field_3391.field_3665) {
            renderState.diag.exitBodyHidden++;
            exit(dress, DressGate.X_BODY_HIDDEN, frame);
            return;
        }
        // Only first-person passes are skipped while FirstPersonBridge reports swimming; other
        // passes draw as usual.
        if (pass == PassKind.FIRST_PERSON && FirstPersonBridge.isSwimming(player)) {
            renderState.diag.exitSwimFp++;
            exit(dress, DressGate.X_SWIM_FP, frame);
            return;
        }

        // featureMatrix is the current top of the matrix stack, and every PoseSampler call below
        // receives it.
        Matrix4f featureMatrix = matrices.method_23760().method_23761();
        PoseFrame pose;
        BodyFrames frames;
        long shapeKey;
        SimSnapshot snap;

        // A GUI pass samples into its own guiPose with a fixed scale hint of 1.0. It leaves
        // lastPose, poseSeq and entryScaleHint untouched, so world passes in the same frame aren't
        // disturbed.
        if (pass == PassKind.GUI) {
            if (!PoseSampler.sample(player, model, window.entry, featureMatrix, tickDelta,
                    PassKind.GUI, 1.0, renderState.guiPose)) {
                exit(dress, DressGate.X_NO_POSE, frame);
                return;
            }
            // Frames are rebuilt only when the pose key changes, so an unchanged GUI pose reuses
            // guiFrames. Because kinematics() runs before the comparison, a preset change resets
            // guiKey to Long.MIN_VALUE in time to force a rebuild on this same call.
            long key = EmitPolicy.guiPoseKey(renderState.guiPose);
            BodyKinematics kin = kinematics(renderState, preset);
            if (key != renderState.guiKey) {
                kin.build(renderState.guiPose, renderState.guiFrames);
                renderState.guiKey = key;
            }
            pose = renderState.guiPose;
            frames = renderState.guiFrames;
            shapeKey = key;
            snap = null; // GUI рисуется без симуляции
        } else {
            // Main and first-person passes always resample into lastPose. They also save the
            // sampled entryScale as the hint that later shadow and portal passes use, and bump
            // poseSeq, which becomes the shape key.
            if (pass == PassKind.MAIN || pass == PassKind.FIRST_PERSON) {
                if (!PoseSampler.sample(player, model, window.entry, featureMatrix, tickDelta,
                        pass, renderState.entryScaleHint, dress.lastPose)) {
                    exit(dress, DressGate.X_NO_POSE, frame);
                    return;
                }
                renderState.entryScaleHint = dress.lastPose.entryScale;
                kinematics(renderState, preset).build(dress.lastPose, dress.currentFrames);
                dress.poseSeq++;
                dress.lastPosePass = pass;
                dress.lastSampledFrame = frame;
                pose = dress.lastPose;
                frames = dress.currentFrames;
                shapeKey = dress.poseSeq;
                snap = usableSnapshot(dress.frameSnapshot, mesh);
            } else if (pass == PassKind.SHADOW) {
                // своя выборка позы, если в этом кадре она ещё не снималась
                if (dress.lastPose.frameIndex != frame) {
                    // Shadow sampling doesn't update entryScaleHint or lastSampledFrame. When
                    // lastPose.frameIndex already equals this frame, the pose, frames and poseSeq
                    // from the earlier pass are reused as they stand.
                    if (!PoseSampler.sample(player, model, window.entry, featureMatrix,
                            tickDelta, PassKind.SHADOW, renderState.entryScaleHint,
                            dress.lastPose)) {
                        exit(dress, DressGate.X_NO_POSE, frame);
                        return;
                    }
                    kinematics(renderState, preset).build(dress.lastPose, dress.currentFrames);
                    dress.poseSeq++;
                    dress.lastPosePass = PassKind.SHADOW;
                }
                pose = dress.lastPose;
                frames = dress.currentFrames;
                shapeKey = dress.poseSeq;
                snap = usableSnapshot(dress.frameSnapshot, mesh);
            } else {
                // вложенный портал: поза кадра переиспользуется только в том же мире
                boolean sameWorld = player.method_37908() == class_310.method_1551().field_1687;
                if (dress.lastPose.frameIndex == frame && sameWorld) {
                    pose = dress.lastPose;
                    frames = dress.currentFrames;
                    shapeKey = dress.poseSeq;
                    snap = usableSnapshot(dress.frameSnapshot, mesh);
                } else {
                    // A fresh portal pose goes into the separate portalPose and portalFrames, so
                    // the frame's lastPose stays intact. shapeKey -1L marks this shape as not tied
                    // to any poseSeq, and the snapshot is used only within the same world.
                    if (!PoseSampler.sample(player, model, window.entry, featureMatrix,
                            tickDelta, PassKind.PORTAL_NESTED, renderState.entryScaleHint,
                            renderState.portalPose)) {
                        exit(dress, DressGate.X_NO_POSE, frame);
                        return;
                    }
                    kinematics(renderState, preset).build(renderState.portalPose,
                            renderState.portalFrames);
                    pose = renderState.portalPose;
                    frames = renderState.portalFrames;
                    shapeKey = -1L;
                    snap = sameWorld ? usableSnapshot(dress.frameSnapshot, mesh) : null;
                }
            }
        }

        // The window entry's matrix is copied into m16 and combined with the pose's unit, entry
        // scale and position offset, so the sink can place simulation-space points.
        window.entry.get(renderState.m16);
        renderState.affine.set(renderState.m16, pose.unit, pose.entryScale,
                pose.positionOffset[0], pose.positionOffset[1], pose.positionOffset[2]);

        EmitParams emitParams = renderState.params;
        emitParams.unit = pose.unit;
        emitParams.shapeKey = shapeKey;
        emitParams.chestUpWeight = config.chestUpWeight;
        // снапшот старше прошлого кадра — нормали пересчитываются при эмиссии
        emitParams.recomputeNormals = snap != null && snap.pose.frameIndex < frame - 1;

        double dist;
        boolean copiesOn;
        boolean backOn;
        if (pass == PassKind.MAIN || pass == PassKind.FIRST_PERSON) {
            // cameraInSim fills emitParams.cameraSim. A false result, a degenerate window matrix
            // according to the log text, skips the dress with a NO_POSE exit.
            if (!renderState.affine.cameraInSim(emitParams.cameraSim)) {
                DressLog.warnOnce("render.affine",
                        "вырожденная матрица окна: камера не переводится в SIM — "
                                + "платье пропущено", null);
                exit(dress, DressGate.X_NO_POSE, frame);
                return;
            }
            dist = dress.lod.distance;
            // For main and first-person passes, copies and backside each need their LOD band flag
            // and also lod.full.
            copiesOn = dress.lod.copies && dress.lod.full;
            backOn = dress.lod.backside && dress.lod.full;
        } else if (pass == PassKind.PORTAL_NESTED) {
            if (!renderState.affine.cameraInSim(emitParams.cameraSim)) {
                DressLog.warnOnce("render.affine",
                        "вырожденная матрица окна: камера не переводится в SIM — "
                                + "платье пропущено", null);
                exit(dress, DressGate.X_NO_POSE, frame);
                return;
            }
            double cx = emitParams.cameraSim[0], cy = emitParams.cameraSim[1],
                    cz = emitParams.cameraSim[2];
            // расстояние до камеры портала в блоках
            dist = pose.unit * Math.sqrt(cx * cx + cy * cy + cz * cz);
            copiesOn = dist <= config.copiesDistance;
            backOn = dist <= config.backsideDistance;
        } else {
            // A shadow pass keeps the LOD distance and a GUI pass uses 0; both always emit without
            // copies or backside.
            dist = pass == PassKind.SHADOW ? dress.lod.distance : 0.0;
            copiesOn = false;
            backOn = false;
        }
        EmitPolicy.configure(emitParams, pass, dist, copiesOn, backOn,
                config.firstPersonHair == DressConfig.FirstPersonHair.HIDE,
                config.debug.noCull);

        // The seat weight is computed before the frame-failure check, so it uses the snapshot
        // chosen above.
        double seat = seatWeight(snap, frames);
        // If Sinks already flagged a failure this frame, the dress isn't drawn and no exit code is
        // written.
        if (Sinks.failedThisFrame()) return;

        class_1921 layer = DressLayers.forPass(pass, atlas, config.debug.noCull);
        class_4588 vertexConsumer = vertexConsumers.getBuffer(layer);
        int overlay = class_922.method_23622(player, 0.0f);

        PassSink sink = null;
        // The timing covers sink selection, emission and the end call in the finally block.
        long t0 = System.nanoTime();
        try {
            sink = Sinks.select(vertexConsumer, renderState.affine, light, overlay);
            emitter.emit(snap, frames, seat, emitParams, sink);
        } catch (LinkageError e) {
            // On the vanilla path a LinkageError is rethrown and reaches onEmitError through the
            // outer catch. On other paths, or when select itself failed and sink is still null, it
            // goes to Sinks.onSodiumLinkage instead.
            if (sink != null && sink.path() == Sinks.PATH_VANILLA) throw e;
            Sinks.onSodiumLinkage(e, frame);
        } finally {
            if (sink != null) endSink(sink, frame);
        }
        long nanos = System.nanoTime() - t0;
        // When no sink was obtained or a failure was flagged during emission, nothing is recorded
        // in diag and no exit code is written.
        if (sink == null || Sinks.failedThisFrame()) return;

        RenderDiag diag = renderState.diag;
        diag.pass(pass, sink.quads(), nanos, sink.path(), emitParams);
        // snapAgeFrames is -1 when no snapshot was used, otherwise the number of frames since it
        // was taken.
        diag.snapAgeFrames = snap != null ? frame - snap.pose.frameIndex : -1;

        // When output nodes are invalid, the frame stamps and the cull warning are skipped, but
        // the exit code below still reads NONE.
        if (!emitParams.outNodesInvalid) {
            dress.lastEmitFrame = frame;
            if (pass == PassKind.MAIN || pass == PassKind.FIRST_PERSON) {
                dress.lastDrawnFrame = frame;
            }
            // разовое предупреждение за сессию; GUI не в счёт
            if (pass != PassKind.GUI && !cullWarned
                    && diag.maxRadiusBlocks > VANILLA_CULL_HALF_WIDTH
                    + config.cullMarginBlocks) {
                // cullWarned is static, so the first dress to exceed the limit silences the
                // warning for every dress. With a margin of 0.2, the limit is 0.8 + 0.2 = 1.0
                // blocks.
                cullWarned = true;
                DressLog.warnOnce("render.cull-margin",
                        "платье шире бокса видимости: радиус " + diag.maxRadiusBlocks
                                + " бл > " + (VANILLA_CULL_HALF_WIDTH + config.cullMarginBlocks)
                                + " бл (cullMarginBlocks " + config.cullMarginBlocks + ")", null);
            }
        }
        exit(dress, DressGate.X_NONE, frame); // прорисовано

        // Collider and penetration debug drawing runs only on main passes, after the exit code has
        // been recorded.
        if (pass == PassKind.MAIN && (config.debug.colliders || config.debug.penNodes)) {
            DebugDraw.draw(dress, emitter.preparedClothP(), emitter.preparedHairP(), matrices,
                    vertexConsumers, renderState.affine);
        }
        } catch (Throwable t) {
            onEmitError(dress, t, frame);
        }
    }

    //                              хелперы

    /** Ленивый кэш кинематики под пресет (смена пресета → пересборка и сброс
     * GUI-ключа). */
    static BodyKinematics kinematics(RenderState renderState, Preset preset) {
        // Presets are compared by reference, so a different Preset instance always builds a new
        // BodyKinematics from its rowTorsoF and pin.
        if (renderState.kinematics == null || renderState.kinematicsPreset != preset) {
            renderState.kinematics = new BodyKinematics(
                    preset.cloth.rowTorsoF, preset.header.pin);
            renderState.kinematicsPreset = preset;
            renderState.guiKey = Long.MIN_VALUE; // GUI-поза пересоберётся
        }
        return renderState.kinematics;
    }

    /** Снапшот годен для рисования: размеры обоих сеток совпали И свежесть
     * в пределах потолка {@link #CARRY_MAX_AGE_NANOS}. */
    static SimSnapshot usableSnapshot(SimSnapshot snap, DressMesh mesh) {
        // A null snapshot or mesh yields no snapshot, and the pass draws without simulation data.
        if (snap == null || mesh == null) return null;
        // Each node takes three values, so a mesh with 200 cloth nodes needs clothP of length 600;
        // any other length rejects the snapshot.
        if (snap.clothP.length != 3 * mesh.clothNodes()
                || snap.hairP.length != 3 * mesh.hairNodes()) return null;
        // Age is the current frame time minus the snapshot pose time; anything older than 500 ms
        // is dropped.
        if (FrameClock.frameNanos() - snap.pose.timeNanos > CARRY_MAX_AGE_NANOS) return null;
        return snap;
    }

    /** Вес сиденья для эмиссии: из снапшота, иначе по флагу позы. */
    static double seatWeight(SimSnapshot snap, BodyFrames frames) {
        // Without a snapshot, the weight is 1.0 when the RIDING bit is set in the frame flags and
        // 0.0 otherwise.
        if (snap != null) return snap.seatWeight;
        return (frames.flags & PoseFlags.RIDING) != 0 ? 1.0 : 0.0;
    }

    /** Завершение прохода: LinkageError пути 2 всплывает, остальные
     * передаются в {@link Sinks#onSodiumLinkage}. */
    private static void endSink(PassSink sink, long frame) {
        // end() follows the same rule as emission: on the vanilla path the error propagates, and
        // on other paths it goes to onSodiumLinkage.
        try {
            sink.end();
        } catch (LinkageError e) {
            if (sink.path() == Sinks.PATH_VANILLA) throw e;
            Sinks.onSodiumLinkage(e, frame);
        }
    }

    // отметка причины выхода и кадра
    private static void exit(PlayerDress dress, int code, long frame) {
        // Only the latest reason and frame are kept; a null dress is ignored.
        if (dress == null) return;
        dress.lastExitReason = code;
        dress.lastExitFrame = frame;
    }

    /** Проход без окна рендера: код выхода NO_WINDOW. */
    private static void exitNoWindow(class_742 player, long frame) {
        class_310 mc = class_310.method_1551();
        // Nothing is recorded when player or mc is null or when mc.method_18854() is false. The
        // dress is looked up by player.method_5667(), and exit ignores a null result.
        if (player == null || mc == null || !mc.method_18854()) return;
        exit(DressRegistry.get(player.method_5667()), DressGate.X_NO_WINDOW, frame);
    }

    /** Ошибка эмиссии: отчёт, код выхода ERROR и карантин при повторных
     * сбоях в окне {@link #QUARANTINE_WINDOW_FRAMES}. Всё — best-effort. */
    static void onEmitError(PlayerDress dress, Throwable t, long frame) {
        // The fault is reported before the null check, so a failure with no dress attached is
        // still logged, just without a uuid.
        fault("feature", dress == null ? null : dress.uuid, t);
        if (dress == null) return;
        try {
            dress.lastExitReason = DressGate.X_ERROR;
            dress.lastExitFrame = frame;

            RenderState renderState = dress.render;
            renderState.diag.errors++;
            // Errors are counted in windows that restart once more than 120 frames have passed
            // since the window start. With the window starting at 1000, errors at 1000, 1050 and
            // 1100 reach 3 and disable the dress until frame 1700; an error at 1121 would instead
            // restart the window with a count of 1.
            if (frame - renderState.errorWindowFrame > QUARANTINE_WINDOW_FRAMES) {
                renderState.errorWindowFrame = frame;
                renderState.errors = 0;
            }
            // Every further error inside the same window keeps the count at three or more and
            // pushes disabledUntilFrame forward again; the warning appears once per uuid.
            if (++renderState.errors >= QUARANTINE_ERRORS) {
                renderState.disabledUntilFrame = frame + QUARANTINE_FRAMES;
                DressLog.warnOnceFor(dress.uuid, "render.emit",
                        "платье " + dress.uuid + ": " + renderState.errors
                                + " сбоя эмиссии за " + QUARANTINE_WINDOW_FRAMES
                                + " кадров — карантин " + QUARANTINE_FRAMES + " кадров", t);
            }
        } catch (Throwable ignored) {
            // error-путь — best-effort
        }
    }

    // передача сбоя в Guard без права уронить рендер
    private static void fault(String hook, UUID uuid, Throwable t) {
        // Anything Guard itself throws is swallowed, so reporting a fault can't break rendering.
        try {
            Guard.fault(hook, uuid, t);
        } catch (Throwable ignored) {
            // последний рубеж
        }
    }

    // Счётчики проходов и периодическая диагностическая строка.
    private static void countPass(class_742 player, PlayerDress dress,
                                  RenderWindow.Entry window, PassKind pass, long frame) {
        RenderDiag diag = dress.render.diag;
        long now = System.nanoTime();
        // шаги DressSim за окно лога
        DressSim sim = dress.sim;
        long advances = sim != null ? sim.diag().advances() : 0;
        // If no log window is open, the counters restart from the current time and the sim's
        // current advance count.
        if (!diag.logOpen) diag.resetCalls(now, advances);
        // A null pass is not counted, but it can still trigger the log line.
        if (pass != null) diag.calls[pass.ordinal()]++;
        // A line is written only after at least one second has passed since the window opened;
        // until then the call just counts.
        if (now - diag.logNanos < PASSES_LOG_NANOS) return;

        StringBuilder sb = new StringBuilder(512)
                .append("проходы ").append(player.method_5477().getString()).append(": ");
        diag.appendCalls(sb);
        // The number of steps is the advance count minus the value saved when the window opened,
        // clamped at zero if the count dropped below it.
        sb.append("; шагов ").append(Math.max(0, advances - diag.logAdvances))
                .append("; гейт ").append(name(GATE_NAMES, window.gateReason))
                .append(" · выход ").append(name(EXIT_NAMES, dress.lastExitReason))
                .append(" (кадр ").append(dress.lastExitFrame).append(')')
                .append(" · тело ").append(window.finalBodyTexture)
                .append(" · кадр ").append(frame)
                .append(" · sampled/drawn/emit ").append(dress.lastSampledFrame)
                .append('/').append(dress.lastDrawnFrame).append('/').append(dress.lastEmitFrame)
                .append(" · poseSeq ").append(dress.poseSeq)
                .append(" (").append(dress.lastPosePass).append(')');
        LodBands.State lod = dress.lod;
        sb.append(" · полосы render=").append(lod.render ? '✓' : '✗')
                .append(" sim=").append(lod.sim ? '✓' : '✗')
                .append(" copies=").append(lod.copies ? '✓' : '✗')
                .append(" backside=").append(lod.backside ? '✓' : '✗')
                .append(String.format(Locale.ROOT, " %.1f бл", lod.distance))
                .append(" · толпа ранг ").append(lod.rank)
                .append(lod.full ? " полное" : " только лицо")
                .append(lod.dressed ? "" : " без платья")
                .append(lod.shadowed ? ", тень" : ", без тени")
                .append(" | ");
        diag.appendStatus(sb);
        DressLog.info(sb.toString());

        // After writing, the counters restart so each line covers only the time since the previous
        // one.
        diag.resetCalls(now, advances);
    }

    // имя кода из таблицы или само число вне её
    private static String name(String[] names, int code) {
        // Codes inside the table print as names, for example 3 in GATE_NAMES gives BRIDGE; codes
        // outside it, such as 16 or -1, print as plain numbers.
        return code >= 0 && code < names.length ? names[code] : Integer.toString(code);
    }
}
