/*
 * Connects to the optional skin_changer mod without a compile-time dependency. The nested holder
 * resolves the mod's skin-texture class and a getData handle the first time either is touched,
 * then marks the bridge OK. The public checks read the holder and latch a dead flag after any
 * error, so later calls return at once. A probe registered by init uses the local player's texture
 * to confirm that getData yields a ByteBuffer or null.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class SkinChangerBridge {

    static final String ISKIN_TEXTURE = "me.edoren.skin_changer.client.api.ISkinTexture";

    static final Reflect.Bridge B =
        Reflect.bridge("skin_changer",
                "skin_changer",
                "PNG skin_changer недоступен: скин снимается с GPU (источник B)",
                false);

    /**
     * Once true it stays true; every public method then returns false or null without touching the
     * holder.
     */
    private static volatile boolean dead;

    private SkinChangerBridge() {}

    @Environment(EnvType.CLIENT)
    private static final class Holder {

        static final Class<?> ISKIN;

        static final MethodHandle GET_DATA;

        static {
            Class<?> cls = null;
            MethodHandle get = null;
            // Skips resolution when the mod is not loaded, leaving both fields null.
            if (B.state != Reflect.State.ABSENT) {
                try {
                    cls = Reflect.type(B, ISKIN_TEXTURE);
                    get = Reflect.virtualMethod(B, cls, "getData", ByteBuffer.class);
                    B.state = Reflect.State.OK;
                } catch (Throwable t) {
                    Reflect.fail(B, "init", t);
                    cls = null;
                    get = null;
                }
            }
            ISKIN = cls;
            GET_DATA = get;
        }
    }

    /**
     * Reading GET_DATA here triggers the holder's initialization; the probe is registered only
     * when the handle was resolved.
     */
    public static void init() {
        try {
            if (B.state == Reflect.State.ABSENT) {
                return;
            }
            if (Holder.GET_DATA == null) {
                return;
            }
            Reflect.registerProbe(B, SkinChangerBridge::probe);
        } catch (Throwable t) {
            dead = true;
            Reflect.fail(B, "init", t);
        }
    }

    public static boolean isSkinTexture(class_1044 texture) {
        if (texture == null || dead) {
            return false;
        }
        try {
            Class<?> cls = Holder.ISKIN;
            // Also requires the OK state, so a texture is no longer treated as a skin once the
            // bridge has failed.
            return cls != null && B.state == Reflect.State.OK && cls.isInstance(texture);
        } catch (Throwable t) {
            dead = true;
            Reflect.fail(B, "isSkinTexture", t);
            return false;
        }
    }

    public static ByteBuffer data(class_1044 texture) {
        if (texture == null || dead) {
            return null;
        }
        try {
            MethodHandle h = Holder.GET_DATA;
            if (h == null) {
                return null;
            }
            // the handle is erased to (Object)Object, so the call shape must match exactly
            Object o = (Object) h.invokeExact((Object) texture);
            // A result that is not a ByteBuffer throws here and, like any failure, disables the
            // bridge for good.
            return (ByteBuffer) o;
        } catch (Throwable t) {
            dead = true;
            Reflect.fail(B, "getData", t);
            return null;
        }
    }

    public static boolean alive() {
        if (dead) {
            return false;
        }
        try {
            return Holder.GET_DATA != null && B.state == Reflect.State.OK;
        } catch (Throwable t) {
            dead = true;
            return false;
        }
    }

    /**
     * True for identifiers in the skin_changer namespace whose path begins with visibility/.
     */
    public static boolean isEffectId(class_2960 id) {
        return id != null
            && "skin_changer".equals(id.method_12836())
            && id.method_12832().startsWith("visibility/");
    }

    public static boolean isDefaultId(class_2960 id) {
        return id != null
            && "minecraft".equals(id.method_12836())
            && id.method_12832().startsWith("textures/entity/player/");
    }

    /**
     * Returns quietly when the holder is empty or the player's current texture is not an instance
     * of the resolved class, so only a real getData call can fail the probe.
     */
    private static void probe(class_746 self) throws Throwable {
        MethodHandle h = Holder.GET_DATA;
        Class<?> cls = Holder.ISKIN;
        if (h == null || cls == null || self == null) {
            return;
        }
        class_2960 id = self.method_52814().comp_1626();
        class_1044 texture = class_310.method_1551().method_1531().method_34590(id, null);
        if (texture == null || !cls.isInstance(texture)) {
            return;
        }
        Object o = (Object) h.invokeExact((Object) texture);
        // A null result is accepted; only a non-null result that is not a ByteBuffer counts as a
        // failure.
        if (o != null && !(o instanceof ByteBuffer)) {
            throw new ClassCastException("ISkinTexture.getData вернул " + o.getClass().getName());
        }
    }
}
