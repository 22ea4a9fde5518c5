/*
 * Holds the outcome of one decode job. The dress, uuid, generation and sourceId are fixed at
 * construction. info, error, build, presetName, sim and exchange are public fields filled in
 * afterwards.
 */
package daldelin.dress.client.skin;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.sim.DressSim;
import daldelin.dress.sim.SnapshotExchange;
import daldelin.dress.skin.SkinInfo;

/**
 * Исход декода одного задания: ошибка, скин без пресета или собранный пресет.
 */
@Environment(EnvType.CLIENT)
public final class DecodeResult {

    public final PlayerDress dress;
    public final UUID uuid;
    public final int generation;
    public final class_2960 sourceId;

    public SkinInfo info;
    /** Описание ошибки или null. */
    public String error;
    public Throwable cause;

    public SkinBuild build;
    public String presetName;

    public DressSim sim;
    public SnapshotExchange exchange;

    DecodeResult(PlayerDress dress, UUID uuid, int generation, class_2960 sourceId) {
        this.dress = dress;
        this.uuid = uuid;
        this.generation = generation;
        this.sourceId = sourceId;
    }

    @Override
    public String toString() {
        // An error wins over everything: a result with both error and build set prints as an
        // error. Otherwise a null build prints as no preset, with info.reason when present. Any
        // other result prints the preset name, plus a note when sim is set.
        String outcome = error != null ? "ошибка " + error
            : build == null ? "без пресета" + (info != null && info.reason != null ? " (" + info.reason + ")" : "")
            : "пресет " + presetName + (sim != null ? ", новый сим" : "");
        return "DecodeResult[" + uuid + ", поколение " + generation + ", " + outcome + "]";
    }
}
