/*
 * Answers whether a player is wearing an equipmentlib cloak with physics enabled, without a
 * compile-time dependency on that mod. The static initializer registers a probe with Reflect and
 * forces Holder to initialize. Holder resolves the API singleton getter, the equipment-list
 * method, the isCloakPhysics method and the armor class once; success marks the bridge OK, and
 * failure goes to Reflect.fail and leaves every handle null. hasPhysicsCloak and probe both read
 * these shared handles, and hasPhysicsCloak answers false whenever the state is not OK.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;

/**
 * Мост <b>equipmentlib</b> через {@link Reflect}: узнаёт, надет ли на игрока плащ
 * equipmentlib с включённой физикой.
 *
 * <p>Контракт equipmentlib:
 * <ul>
 *   <li>{@code EquipmentLibAPI.getInstance()} — статический синглтон;</li>
 *   <li>{@code getRenderingEquipments(UUID)} → {@code List} надетого на сущность;</li>
 *   <li>{@code EquipmentsArmorItem#isCloakPhysics()} → true, если у плаща включена физика.</li>
 * </ul>
 * Хэндлы резолвятся один раз; при ошибке — {@link Reflect#fail}, и мост отвечает {@code false}.
 */
@Environment(EnvType.CLIENT)
public final class EquipmentLibBridge {
    /**
     * Shared bridge record; Holder sets its state to OK on success, and every query reads state
     * before calling a handle.
     */
    static final Reflect.Bridge B = Reflect.bridge("equipmentlib", "equipmentlib",
        "плащ с физикой не распознаётся: плащ пройдёт сквозь платье", false);

    static {
        Reflect.registerProbe(B, EquipmentLibBridge::probe);
        // Calling the empty load method runs Holder's static initializer now, so handles are
        // resolved when this class loads rather than on the first query.
        Holder.load();
    }

    @Environment(EnvType.CLIENT)
    private static final class Holder {
        // EquipmentLibAPI.getInstance() := EquipmentLibAPI
        static final MethodHandle INSTANCE;
        // api.getRenderingEquipments(UUID uuid) := List
        static final MethodHandle EQUIPMENTS;
        // EquipmentsArmorItem#isCloakPhysics() := boolean
        static final MethodHandle IS_CLOAK_PHYSICS;
        // EquipmentsArmorItem.class для проверки instanceof без зависимости при компиляции
        static final Class<?> ARMOR;

        static {
            MethodHandle inst = null, eqs = null, physics = null;
            Class<?> armor = null;
            // When the mod is marked absent, resolution is skipped entirely and all handles stay
            // null.
            if (B.state != Reflect.State.ABSENT)
                try {
                    Class<?> api = Reflect.type(B, "com.zeydie.equipmentlib.api.EquipmentLibAPI");
                    armor = Reflect.type(B, "com.zeydie.equipmentlib.common.items.EquipmentsArmorItem");
                    inst = Reflect.staticMethod(B, api, "getInstance", api);
                    eqs = Reflect.virtualMethod(B, api, "getRenderingEquipments", List.class, UUID.class);
                    physics = Reflect.virtualMethod(B, armor, "isCloakPhysics", boolean.class);
                    B.state = Reflect.State.OK;
                }
                catch(Throwable t) {
                    Reflect.fail(B, "init", t);
                    // Clears everything so a partial resolution never survives; for example, if
                    // isCloakPhysics is missing, inst and eqs were already set and are reset here.
                    inst = eqs = physics = null;
                    armor = null;
                }
            INSTANCE = inst;
            EQUIPMENTS = eqs;
            IS_CLOAK_PHYSICS = physics;
            ARMOR = armor;
        }

        static void load() {}
    }

    private EquipmentLibBridge() {}

    /**
     * Правда, если на владельце надет плащ equipmentlib с <b>включённой физикой</b>.
     * {@link Reflect.State#FAILED}/{@link Reflect.State#ABSENT} -> {@code false}.
     */
    public static boolean hasPhysicsCloak(UUID id) {
        if (id == null) return false;
        MethodHandle eqs = Holder.EQUIPMENTS;
        // The state is checked as well as the handle, so a bridge whose state is no longer OK
        // answers false even though its handles exist.
        if (eqs == null || B.state != Reflect.State.OK) return false;
        try {
            Object api = (Object) Holder.INSTANCE.invokeExact();
            if (api == null) return false;
            // invokeExact demands exact call-site types, hence the Object casts; a mismatch throws
            // WrongMethodTypeException and ends in the generic catch below.
            Object list = (Object) eqs.invokeExact(api, (Object) id);
            // A result that is not a List, or an empty list, means nothing relevant is worn.
            if (!(list instanceof List<?> items) || items.isEmpty()) return false;
            Class<?> armor = Holder.ARMOR;
            MethodHandle physics = Holder.IS_CLOAK_PHYSICS;
            for (Object it : items) {
                // Only items of the armor class are asked about physics, and the first one with
                // physics enabled ends the scan.
                if (armor.isInstance(it) && (boolean) physics.invokeExact(it)) return true;
            }
            return false;
        }
        catch(ConcurrentModificationException cme) {
            // Список снаряжения изменился во время обхода: это не сбой моста, просто false.
            return false;
        }
        catch(Throwable t) {
            Reflect.fail(B, "hasPhysicsCloak", t);
            return false;
        }
    }

    /**
     * Gives "—" for a null state, the bare name when the state is OK or has no detail, and
     * otherwise the name plus the detail in parentheses, e.g. FAILED with detail d gives "FAILED
     * (d)".
     */
    public static String state() {
        Reflect.State s = B.state;
        String d = B.detail;
        return s == null ? "—" : (d == null || d.isEmpty() || s == Reflect.State.OK) ? s.name() : s.name() + " (" + d + ")";
    }

    /**
     * Diagnostic run for the local player that requires all four handles, counts the worn models
     * and logs whether any armor item has physics; unlike hasPhysicsCloak, it reports failures and
     * rethrows them.
     */
    private static void probe(class_746 self) throws Throwable {
        MethodHandle inst = Holder.INSTANCE, eqs = Holder.EQUIPMENTS, physics = Holder.IS_CLOAK_PHYSICS;
        Class<?> armor = Holder.ARMOR;
        if (inst == null || eqs == null || physics == null || armor == null)
            throw new IllegalStateException("хэндлы EquipmentLib не созданы: " + B.detail);
        try
        {
            Object api = (Object) inst.invokeExact();
            if (api == null) throw new IllegalStateException("EquipmentLibAPI.getInstance() == null");
            // With no player the list stays null, so zero models are logged rather than an error.
            Object list = self == null ? null : (Object) eqs.invokeExact(api, (Object) self.method_5667());
            int n = 0;
            boolean withPhysics = false;
            if (list instanceof List<?> items)
            {
                for (Object it : items)
                {
                    n++;
                    // Scans the whole list instead of stopping at the first hit, so n counts every
                    // item.
                    if (armor.isInstance(it)) withPhysics |= (boolean) physics.invokeExact(it);
                }
            }
            else if (list != null) throw new IllegalStateException("getRenderingEquipments(UUID) не List: " + list.getClass().getName());
            DressLog.debug("мост equipmentlib: моделей " + n + ", плащ с физикой " + withPhysics);
        }
        catch(Throwable t)
        {
            Reflect.fail(B, "probe", t);
            throw t;
        }
    }
}
