/*
 * Reads two static fields of the portals mod through method handles that are resolved once, with
 * no compile-time link to that mod. The bridge B is created and its self-check is registered
 * before the nested holder is forced to load, so the holder's initializer can read B's state. The
 * holder sets the state to OK only when both classes and both getters resolve. Otherwise it
 * reports the failure and leaves the handles null. Each accessor returns false or 0 when a handle
 * is missing, when the state is not OK, or when a read throws; a throw is also passed to
 * Reflect.fail.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;

/**
 * Мост к DaldelinPortals без compile-зависимости: статические поля читаются через хэндлы
 * {@link Reflect}, разрешённые один раз.
 */
@Environment(EnvType.CLIENT)
public final class PortalsBridge {

	static final Reflect.Bridge B = Reflect.bridge("portals", "votiveportals",
			"копии выхода и вложенный кадр портала не распознаются: платье выключено до перезапуска",
			true);

	static {
		Reflect.registerProbe(B, PortalsBridge::probe);
		// Forces the holder to initialize here, so the fields are resolved when this class loads
		// rather than on the first accessor call.
		Holder.load();
	}

	/** Хэндлы статических полей DaldelinPortals. */
	@Environment(EnvType.CLIENT)
	private static final class Holder {
		static final MethodHandle BYPASS;
		static final MethodHandle DEPTH;

		static {
			MethodHandle bypass = null;
			MethodHandle depth = null;
			if (B.state != Reflect.State.ABSENT) {
				try {
					Class<?> emerge = Reflect.type(B, "ignis.portals.emerge.EmergeRenderer");
					Class<?> renderer = Reflect.type(B, "ignis.portals.render.PortalRenderer");
					bypass = Reflect.staticGetter(B, emerge, "bypass", boolean.class);
					depth = Reflect.staticGetter(B, renderer, "passDepth", int.class);
					// Set only after all four lookups succeed.
					B.state = Reflect.State.OK;
				} catch (Throwable t) {
					Reflect.fail(B, "init", t);
					// Clears both handles, so a lookup that only partly succeeded leaves nothing
					// usable.
					bypass = depth = null;
				}
			}
			BYPASS = bypass;
			DEPTH = depth;
		}

		/** Принудительно инициализирует держатель. */
		static void load() {}
	}

	private PortalsBridge() {}

	/** Значение {@code EmergeRenderer.bypass}; {@code false}, если мост недоступен. */
	public static boolean emergeBypass() {
		if (Holder.BYPASS == null || B.state != Reflect.State.OK) return false;
		try {
			return (boolean) Holder.BYPASS.invokeExact();
		} catch (Throwable t) {
			Reflect.fail(B, "bypass", t);
			return false;
		}
	}

	/** Глубина прохода рендера портала ({@code PortalRenderer.passDepth}); 0, если мост недоступен. */
	public static int passDepth() {
		if (Holder.DEPTH == null || B.state != Reflect.State.OK) return 0;
		try {
			return (int) Holder.DEPTH.invokeExact();
		} catch (Throwable t) {
			Reflect.fail(B, "passDepth", t);
			return 0;
		}
	}

	/** Для вкладки совместимости. */
	public static String state() {
		Reflect.State s = B.state;
		String d = B.detail;
		if (s == null) return "—";
		// Detail is appended only for a non-OK state with non-empty detail. For example, OK with
		// any detail prints just "OK".
		return d == null || d.isEmpty() || s == Reflect.State.OK ? s.name() : s.name() + " (" + d + ")";
	}

	/** Самопроверка моста на игроке клиента. */
	private static void probe(class_746 player) throws Throwable {
		if (Holder.BYPASS == null || Holder.DEPTH == null)
			throw new IllegalStateException("хэндлы DaldelinPortals не созданы: " + B.detail);
		try {
			boolean bypass = (boolean) Holder.BYPASS.invokeExact();
			int depth = (int) Holder.DEPTH.invokeExact();
			DressLog.debug("мост portals: bypass=" + bypass + " passDepth=" + depth);
		} catch (Throwable t) {
			Reflect.fail(B, "probe", t);
			// Rethrows after recording, so the caller of the probe also sees the failure.
			throw t;
		}
	}
}
