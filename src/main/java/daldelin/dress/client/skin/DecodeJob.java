/*
 * Carries one decode request for a dress slot and holds exactly one source: PNG bytes, a ready
 * SkinImage or a file path, chosen by the factory used. Each factory rejects a null source, and
 * the private constructor rejects a null dress. The job records the slot's generation at creation.
 * stale() compares that value with the dress's current generation, so a result can be dropped once
 * the slot has moved on.
 */
package daldelin.dress.client.skin;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.preset.Preset;
import daldelin.dress.sim.SimParams;
import daldelin.dress.skin.SkinImage;

/**
 * Один запрос на декод скина для слота: PNG-байты, готовое изображение или файл.
 */
@Environment(EnvType.CLIENT)
public final class DecodeJob {

    /**
     * The constructor and factories never set this field or simParams, so both stay null until
     * assigned after construction.
     */
    public Preset presetAtSubmit;

    public SimParams simParams;

    /**
     * Tells which one of png, image or file is filled; the other two are null.
     */
    final Kind kind;
    final PlayerDress dress;
    final int generation;
    final class_2960 sourceId;
    final byte[] png;
    final SkinImage image;
    final Path file;
    final boolean modelSlim;
    final String forcedPreset;

    @Environment(EnvType.CLIENT)
    enum Kind {
        /**
         * The letter is used only by toString, as the job's source tag.
         */
        PNG('A'),
        IMAGE('B'),
        FILE('C');

        final char source;

        Kind(char source) { this.source = source; }
    }

    private DecodeJob(Kind kind, PlayerDress dress, int generation, class_2960 sourceId,
                      byte[] png, SkinImage image, Path file, boolean modelSlim, String forcedPreset) {
        if (dress == null) {
            throw new IllegalArgumentException("DecodeJob " + kind + ": dress == null");
        }
        this.kind = kind;
        this.dress = dress;
        this.generation = generation;
        this.sourceId = sourceId;
        this.png = png;
        this.image = image;
        this.file = file;
        this.modelSlim = modelSlim;
        this.forcedPreset = forcedPreset;
    }

    public static DecodeJob png(PlayerDress dress, int generation, class_2960 sourceId,
                                byte[] png, boolean modelSlim, String forcedPreset) {
        if (png == null) {
            throw new IllegalArgumentException("DecodeJob.png: png == null");
        }
        return new DecodeJob(Kind.PNG, dress, generation, sourceId, png, null, null, modelSlim, forcedPreset);
    }

    public static DecodeJob image(PlayerDress dress, int generation, class_2960 sourceId,
                                  SkinImage image, boolean modelSlim, String forcedPreset) {
        if (image == null) {
            throw new IllegalArgumentException("DecodeJob.image: image == null");
        }
        return new DecodeJob(Kind.IMAGE, dress, generation, sourceId, null, image, null, modelSlim, forcedPreset);
    }

    public static DecodeJob file(PlayerDress dress, int generation, class_2960 sourceId,
                                 Path file, String forcedPreset) {
        if (file == null) {
            throw new IllegalArgumentException("DecodeJob.file: file == null");
        }
        // A file job always records modelSlim as false, whatever the file contains.
        return new DecodeJob(Kind.FILE, dress, generation, sourceId, null, null, file, false, forcedPreset);
    }

    /** true, если поколение слота сменилось после постановки задачи. */
    boolean stale() {
        // Example: a job built with generation 3 becomes stale once the dress's generation is
        // bumped to 4, as DressTextures.tick does when an atlas is lost.
        return dress.generation != generation;
    }

    @Override
    public String toString() {
        return "DecodeJob[" + kind.source + ", " + dress.uuid
            + ", поколение " + generation
            + (forcedPreset == null ? "" : ", привязка " + forcedPreset) + "]";
    }
}
