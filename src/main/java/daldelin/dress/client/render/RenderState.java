package daldelin.dress.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.mesh.EmitParams;
import daldelin.dress.mesh.PassAffine;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;
import daldelin.dress.pose.PoseFrame;
import daldelin.dress.preset.Preset;

/**
 * Переиспользуемое состояние рендера платья одного игрока.
 */
@Environment(EnvType.CLIENT)
public final class RenderState {
    /**
     * The kinematics belong to kinematicsPreset, so both fields must be changed together.
     */
    public BodyKinematics kinematics;

    /** Пресет, для которого собрана кинематика. */
    public Preset kinematicsPreset;

    /** Поза для GUI-пути. */
    public final PoseFrame guiPose = new PoseFrame();
    /** Staging для GUI-пути. */
    public final BodyFrames guiFrames = new BodyFrames();
    /** Ключ GUI-сборки; {@code Long.MIN_VALUE} = ещё не было. */
    public long guiKey = Long.MIN_VALUE;

    /** Поза для портального пасса. */
    public final PoseFrame portalPose = new PoseFrame();
    /** Staging для портального пасса. */
    public final BodyFrames portalFrames = new BodyFrames();

    /**
     * 1.0 is the neutral value until a hint is set.
     */
    public double entryScaleHint = 1.0;

    /** Параметры пасса, переиспользуемые. */
    public final EmitParams params = new EmitParams();
    /** Аффинное преобразование пасса, переиспользуемое. */
    public final PassAffine affine = new PassAffine();
    /** Буфер матрицы 4×4. */
    public final float[] m16 = new float[16];

    /** Счётчик ошибок рендера для карантина. */
    public int errors;
    public long errorWindowFrame;
    /** Кадр, до которого платье на карантине; −1 = карантина нет. */
    public long disabledUntilFrame = -1;

    /**
     * Each player's state carries its own diagnostics, so the counters and timings are per player.
     */
    public final RenderDiag diag = new RenderDiag();

}
