package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_742;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;

/**
 * Мост к playerAnimator без compile-зависимости: все классы и методы берутся через {@link Reflect}.
 *
 * <p>Снимает с фичи платья флаг «верхней части» ({@link #markNotUpperPart}) и читает изгибы
 * корпуса, рук и ног текущей анимации ({@link #readBends}).
 */
@Environment(EnvType.CLIENT)
public final class PlayerAnimBridge {

	/**
	 * Requires playerAnimator and the playeranimator mod id. The message describes what the user
	 * loses when the bridge is unavailable: bends read as zero.
	 */
	static final Reflect.Bridge B = Reflect.bridge("playerAnimator", "playeranimator",
			"изгибы эмоций не читаются (0): возможны проколы голени на ходьбе DaldelinEmotes, юбка гнётся вместе с корпусом при эмоциях",
			false);

	private static final String TORSO = "torso";
	private static final String BODY = "body";
	private static final String RIGHT_ARM = "rightArm";
	private static final String LEFT_ARM = "leftArm";
	private static final String RIGHT_LEG = "rightLeg";
	private static final String LEFT_LEG = "leftLeg";

	/** Пары yaw/pitch: корпус (torso + body), body, rightArm, leftArm, rightLeg, leftLeg. */
	private static final int OUT_LEN = 12;
	private static final String UPPER_KEY = "pal.upperPart";

	/** Фича осталась «верхней» — изгиб корпуса компенсируется на нашей стороне. */
	private static volatile boolean compensation;
	/** Число нечисловых или отсутствующих изгибов, зажатых нулём. */
	private static long bendNaN;

	static {
		// A failed probe registration is only logged, so class initialisation still completes and
		// the bridge stays usable.
		try {
			Reflect.registerProbe(B, PlayerAnimBridge::probe);
		} catch (Throwable t) {
			DressLog.warn("мост playerAnimator: самопроверка не зарегистрирована", t);
		}
	}

	private PlayerAnimBridge() {}

	/** Кэш классов и хэндлов playerAnimator; разрешается при первом обращении к держателю. */
	@Environment(EnvType.CLIENT)
	private static final class Holder {
		static final Class<?> ANIMATED;
		static final Class<?> UPPER;
		static final MethodHandle GET_ANIM, IS_ACTIVE;
		static final MethodHandle GET_BEND, LEFT, RIGHT;
		static final MethodHandle SET_UPPER, IS_UPPER;
		/** bendy-lib загружен. */
		static final boolean BENDY;

		static {
			Class<?> animated = null;
			Class<?> upper = null;
			MethodHandle getAnim = null;
			MethodHandle isActive = null;
			MethodHandle getBend = null;
			MethodHandle left = null;
			MethodHandle right = null;
			MethodHandle setUpper = null;
			MethodHandle isUpper = null;
			boolean bendy = false;
			if (B.state != Reflect.State.ABSENT) {
				try {
					animated = Reflect.type(B, "dev.kosmx.playerAnim.impl.IAnimatedPlayer");
					Class<?> applier = Reflect.type(B, "dev.kosmx.playerAnim.impl.animation.AnimationApplier");
					Class<?> processor = Reflect.type(B, "dev.kosmx.playerAnim.core.impl.AnimationProcessor");
					Class<?> pair = Reflect.type(B, "dev.kosmx.playerAnim.core.util.Pair");
					upper = Reflect.type(B, "dev.kosmx.playerAnim.impl.IUpperPartHelper");

					getAnim = Reflect.virtualMethod(B, animated, "playerAnimator_getAnimation", applier);
					isActive = Reflect.virtualMethod(B, processor, "isActive", boolean.class);
					getBend = Reflect.virtualMethod(B, processor, "getBend", pair, String.class);
					left = Reflect.virtualMethod(B, pair, "getLeft", Object.class);
					right = Reflect.virtualMethod(B, pair, "getRight", Object.class);
					setUpper = Reflect.virtualMethod(B, upper, "setUpperPart", void.class, boolean.class);
					isUpper = Reflect.virtualMethod(B, upper, "isUpperPart", boolean.class);
					bendy = FabricLoader.getInstance().isModLoaded("bendy-lib");
					B.state = Reflect.State.OK;
				} catch (Throwable t) {
					Reflect.fail(B, "init", t);
					animated = upper = null;
					getAnim = isActive = getBend = left = right = setUpper = isUpper = null;
					bendy = false;
				}
			}
			ANIMATED = animated;
			UPPER = upper;
			GET_ANIM = getAnim;
			IS_ACTIVE = isActive;
			GET_BEND = getBend;
			LEFT = left;
			RIGHT = right;
			SET_UPPER = setUpper;
			IS_UPPER = isUpper;
			BENDY = bendy;
		}
	}

	/** Хэндлы разрешены и мост исправен. */
	public static boolean available() {
		// GET_ANIM is non-null only when the whole block resolved, because the failure path nulls
		// every handle at once.
		return Holder.GET_ANIM != null && B.state == Reflect.State.OK;
	}

	/**
	 * Снимает с фичи флаг «верхней части». {@code true}, если флаг снят или playerAnimator не
	 * установлен; иначе включается компенсация и возвращается {@code false}.
	 */
	public static boolean markNotUpperPart(Object feature) {
		try {
			// With playerAnimator not installed there is no upper-part flag to clear, so no
			// compensation is needed.
			if (B.state == Reflect.State.ABSENT) return true;
			if (!available()) {
				compensate("мост playerAnimator сломан (" + B.detail + ")", null);
				return false;
			}
			if (feature == null || !Holder.UPPER.isInstance(feature)) {
				compensate("фича не реализует IUpperPartHelper", null);
				return false;
			}
			Holder.SET_UPPER.invokeExact(feature, false);
			// The flag is read back, because a setter that does not hold must still turn
			// compensation on.
			if (!(boolean) Holder.IS_UPPER.invokeExact(feature)) return true;
			compensate("setUpperPart(false) не держится", null);
		} catch (Throwable t) {
			compensate("setUpperPart бросил " + t.getClass().getSimpleName(), t);
		}
		return false;
	}

	public static boolean compensationActive() {
		return compensation;
	}

	/**
	 * Пишет изгибы активной анимации в {@code out} парами yaw/pitch: {@code [0..1]} корпус
	 * (torso + body), {@code [2..3]} body, {@code [4..]} руки, {@code [8..]} ноги. Массив всегда
	 * сначала зануляется; без bendy-lib изгибы не читаются и остаются нулями.
	 * {@code false}, если анимация неактивна, хэндлы недоступны или чтение упало.
	 */
	public static boolean readBends(class_742 player, float[] out) {
		// Zeroing happens before any early return, so callers never see stale bends. out must hold
		// at least 12 floats, or this line throws outside the try.
		Arrays.fill(out, 0, OUT_LEN, 0f);
		if (!available() || !Holder.ANIMATED.isInstance(player)) return false;
		try {
			// The Object and boolean casts fix the call-site type that invokeExact matches
			// exactly. Dropping them throws WrongMethodTypeException.
			Object anim = (Object) Holder.GET_ANIM.invokeExact((Object) player);
			if (anim == null) return false;
			if (!(boolean) Holder.IS_ACTIVE.invokeExact(anim)) return false;
			// An active animation without bendy-lib still counts as success, with all bends left
			// at zero.
			if (!Holder.BENDY) return true;

			// body must land in slots 2..3 before the sum below. Example: torso yaw 0.1 and body
			// yaw 0.2 give out[0] = 0.3 and out[2] = 0.2.
			readPair(anim, BODY, out, 2);
			// Изгиб корпуса складывается из torso и body.
			readPair(anim, TORSO, out, 0);
			out[0] += out[2];
			out[1] += out[3];
			readPair(anim, RIGHT_ARM, out, 4);
			readPair(anim, LEFT_ARM, out, 6);
			readPair(anim,RIGHT_LEG, out, 8);
			readPair(anim,LEFT_LEG, out, 10);
			return true;
		} catch (Throwable t) {
			// The array is zeroed again because earlier readPair calls may already have written
			// some slots.
			Arrays.fill(out, 0, OUT_LEN, 0f);
			Reflect.fail(B, "readBends", t);
			return false;
		}
	}

	/** Состояние для вкладки совместимости UI Dress. */
	public static String status() {
		if (B.state == Reflect.State.ABSENT) return "absent";
		String s;
		if (!available()) s = "broken: " + (B.detail == null || B.detail.isEmpty() ? "держатель не создан" : B.detail);
		else if (compensation) s = "compensated";
		else s = Holder.BENDY ? "ok" : "no-bendy";
		if (bendNaN > 0) s += ", нечисловых изгибов " + bendNaN;
		return s;
	}

	private static void readPair(Object anim, String part, float[] out, int slot) throws Throwable {
		Object pair = (Object) Holder.GET_BEND.invokeExact(anim, (Object) part);
		// A missing pair is counted the same as a non-numeric bend, and both of its slots become
		// zero.
		if (pair == null) { bendNaN++; out[slot] = 0f; out[slot + 1] = 0f; return; }
		out[slot] = number(Holder.LEFT.invokeExact(pair));
		out[slot + 1] = number(Holder.RIGHT.invokeExact(pair));
	}

	/** Зажимает нечисло в 0 и считает его. */
	private static float number(Object o) {
		// Non-Number values, NaN and infinities all become 0 and raise the counter. For example,
		// Float.NaN gives 0 and bendNaN + 1.
		if (o instanceof Number n) {
			float f = n.floatValue();
			if (Float.isFinite(f)) return f;
		}
		bendNaN++;
		return 0f;
	}

	private static void compensate(String why, Throwable t) {
		// Compensation is only ever set here and never cleared, so it stays on for the session.
		// warnOnce under UPPER_KEY logs only the first reason.
		compensation = true;
		DressLog.warnOnce(UPPER_KEY, "playerAnimator: фича платья осталась «верхней» ("
				+ why + "): изгиб корпуса снимается с матрицы фичи математически (M_feature·B⁻¹)", t);
	}

	/** Самопроверка моста на игроке клиента. */
	private static void probe(class_746 player) throws Throwable {
		if (!available())
			throw new IllegalStateException("хэндлы playerAnimator не созданы: " + B.detail);
		if (!Holder.ANIMATED.isInstance(player))
			throw new IllegalStateException("игрок не IAnimatedPlayer: миксин playerAnimator не применён");
		try {
			Object anim = (Object) Holder.GET_ANIM.invokeExact((Object) player);
			if (anim == null)
				throw new IllegalStateException("playerAnimator_getAnimation() == null");
			boolean active = (boolean) Holder.IS_ACTIVE.invokeExact(anim);
			// The torso bend is read whether or not the animation is active. A null pair fails the
			// probe instead of being counted.
			Object pair = (Object) Holder.GET_BEND.invokeExact(anim, (Object) TORSO);
			if (pair == null)
				throw new IllegalStateException("getBend(\"torso\") == null");
			Object left = (Object) Holder.LEFT.invokeExact(pair);
			Object right = (Object) Holder.RIGHT.invokeExact(pair);
			DressLog.debug("мост playerAnimator: active=" + active
					+ " torso=(" + left + ", " + right + ") bendy=" + Holder.BENDY);
		} catch (Throwable t) {
			Reflect.fail(B, "probe", t);
			// The failure is recorded on the bridge and then rethrown, so the probe caller also
			// sees it.
			throw t;
		}
	}
}
