/*
 * Checks on each resource reload whether any loaded resource pack supplies player.jem or
 * player_slim.jem under the minecraft namespace, and publishes the answer in a static flag for
 * other code to read. The listener exists only after register is called, and register adds it only
 * when the Entity Model Features mod is loaded, so without that mod the flag stays false. Errors
 * during a reload go to Guard.fault and do not propagate into the reload.
 */
package daldelin.dress.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import daldelin.dress.client.Guard;
import daldelin.dress.core.DressLog;

/**
 * Страж для Entity Model Features: при каждой перезагрузке ресурсов проверяет, подменяет ли
 * ресурспак модель игрока (optifine/cem/player*.jem), и выставляет {@link #playerModelReplaced}.
 * Регистрируется, только если EMF загружен; ошибки уходят в {@link Guard#fault}.
 */
@Environment(EnvType.CLIENT)
public final class EmfGuard implements SimpleSynchronousResourceReloadListener {
    /**
     * Volatile because the reload path writes it and other threads may read it; it reflects only
     * the most recent reload.
     */
    public static volatile boolean playerModelReplaced = false;
    private static final String EMF_MOD_ID = "entity_model_features";
    private static final class_2960 ID = class_2960.method_60655("votivedress", "emf_guard");
    private static final class_2960[] JEM = {
        class_2960.method_60655("minecraft", "optifine/cem/player.jem"),
        class_2960.method_60655("minecraft", "optifine/cem/player_slim.jem")};

    private EmfGuard() {}

    public static void register() {
        if (!FabricLoader.getInstance().isModLoaded(EMF_MOD_ID)) {
            return;
        }
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new EmfGuard());
    }

    @Override
    public class_2960 getFabricId() {
        return ID;
    }

    @Override
    public void method_14491(class_3300 manager) {
        try {
            boolean found = false;
            try {
                for (class_2960 id : JEM) {
                    // OR-accumulation means one present file is enough: with only player_slim.jem
                    // present, found goes false then true. If a lookup throws, the loop stops
                    // early, and found keeps the value it had reached.
                    found |= manager.method_14486(id).isPresent();
                }
            }
            catch(Throwable t) {
                Guard.fault("emf-reload", null, t);
            }
            if (found) {
                DressLog.warnOnce("emf-player-jem", "ресурспак заменяет модель игрока (optifine/cem/player*.jem): платье выключено", null);
            }
            // Assigned on every reload, including after a failed lookup, so removing the pack
            // clears the flag on the next reload.
            playerModelReplaced = found;
        }
        catch(Throwable t) {
            Guard.fault("emf-reload", null, t);
        }
    }
}
