package daldelin.dress.skin;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Трекер устойчивости скина по наблюдениям кадров.
 *
 * <p>Наблюдение — тройка (id, источник, токен). Для источников {@link #SRC_A} и {@link #SRC_B}
 * токен держится через WeakReference и сравнивается по ссылке, для остальных — по
 * {@link Objects#equals}. Готовность фиксируется для пары и проверяется {@link #atReadyPair}.
 */
public final class SettleTracker {

	/** Число кадров стабильности, после которого скин считается устоявшимся. */
	public static final int SETTLE_TICKS = 10;

	public static final int NONE = 0;
	public static final int EFFECT = 1;
	public static final int WAIT = 2;
	public static final int SRC_A = 3;
	public static final int SRC_B = 4;
	public static final int SRC_C = 5;

	private boolean started;
	private Object id;
	private int kind = NONE;
	private WeakReference<Object> tokenRef;
	private Object tokenValue;
	private int stable;

	private boolean hasReady;
	private Object readyId;
	private int readyKind;
	private WeakReference<Object> readyRef;
	private Object readyValue;

	/**
	 * Кадр с текущим (id, источник, токен). Возвращает, сменилось ли что-то; при смене счётчик
	 * стабильности сбрасывается в ноль, иначе растёт.
	 */
	public boolean observe(Object id, int kind, Object token) {
		// The first observation always counts as a change, so stableTicks() starts at 0.
		boolean changed = !started || this.kind != kind || !Objects.equals(this.id, id)
				|| !sameToken(kind, token);
		this.started = true;
		this.id = id;
		this.kind = kind;
		if(weakKind(kind)) {
			// An unchanged weak token is the same reference, so the existing WeakReference is
			// kept. A null token gives a reference whose get() is null, so every frame then counts
			// as a change.
			tokenRef = changed ? new WeakReference<>(token) : tokenRef;
			tokenValue = null;
		} else {
			tokenRef = null;
			tokenValue = token;
		}
		if(changed) {
			stable = 0;
		} else if(stable < Integer.MAX_VALUE) {
			stable++;
		}
		return changed;
	}

	public int stableTicks() {
		return stable;
	}

	public int kind() {
		return kind;
	}

	/** Источник несёт байты, которые можно расшифровать (SRC_A/SRC_B/SRC_C). */
	public boolean decodable() {
		return kind == SRC_A || kind == SRC_B || kind == SRC_C;
	}

	/**
	 * Запомнить текущую пару (id, источник, токен) как готовую; до первого наблюдения метка
	 * сбрасывается.
	 */
	public void markReady() {
		if(!started) {
			clearReady();
			return;
		}
		hasReady = true;
		readyId = id;
		readyKind = kind;
		// The ready mark shares the same WeakReference. Once the token is collected, the pair
		// stops matching.
		readyRef = tokenRef;
		readyValue = tokenValue;
	}

	/** Текущая пара совпадает с запомненной в {@link #markReady}. */
	public boolean atReadyPair() {
		if(!hasReady || !started || readyKind != kind || !Objects.equals(readyId, id)) {
			return false;
		}
		if(weakKind(kind)) {
			Object ready = readyRef == null ? null : readyRef.get();
			Object now = tokenRef == null ? null : tokenRef.get();
			// A collected token on either side never matches, even if both references are now
			// null.
			return ready != null && ready == now;
		}
		return Objects.equals(readyValue, tokenValue);
	}

	/** Сбросить метку готовности. */
	public void clearReady() {
		hasReady = false;
		readyId = null;
		readyKind = NONE;
		readyRef = null;
		readyValue = null;
	}

	/** Источники, чей токен держится слабой ссылкой и сравнивается по ссылке. */
	private static boolean weakKind(int kind) {
		return kind == SRC_A || kind == SRC_B;
	}

	private boolean sameToken(int kind, Object token) {
		if(this.kind != kind) {
			return false;
		}
		if(weakKind(kind)) {
			Object cur = tokenRef == null ? null : tokenRef.get();
			// A collected or null current token reports a change, even for an identical new
			// object.
			return cur != null && cur == token;
		}
		return Objects.equals(tokenValue, token);
	}
}
