/*
 * Bundles one build of a skin for a preset: the composed texture result, the mesh, the target
 * tables and the hash16 it came from. The constructor requires all of them to be non-null, and
 * none can change afterwards.
 */
package daldelin.dress.client.skin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.mesh.DressMesh;
import daldelin.dress.preset.Preset;
import daldelin.dress.sim.TargetTables;
import daldelin.dress.texture.ComposeResult;

/**
 * Результат сборки скина под пресет: скомпонованная текстура, сетка и таблицы симуляции.
 */
@Environment(EnvType.CLIENT)
public final class SkinBuild {

    public final Preset preset;
    public final ComposeResult composed;
    public final DressMesh mesh;
    public final TargetTables tables;
    public final String hash16;

    SkinBuild(Preset preset, ComposeResult composed, DressMesh mesh, TargetTables tables, String hash16) {
        if (preset == null || composed == null || mesh == null || tables == null || hash16 == null) {
            throw new IllegalArgumentException("SkinBuild: null");
        }
        this.preset = preset;
        this.composed = composed;
        this.mesh = mesh;
        this.tables = tables;
        this.hash16 = hash16;
    }

    /** Собрана ли эта сборка из того же {@code hash16} под тем же пресетом. */
    boolean matches(String hash16, Preset preset) {
        // The preset is compared by identity and hash16 by equals, so a distinct Preset object
        // does not match even if it looks equal.
        return this.preset == preset && this.hash16.equals(hash16);
    }

    @Override
    public String toString() {
        return "SkinBuild[" + hash16 + ", " + preset.name + ", квадов мира " + mesh.worldQuads() + "]";
    }
}
