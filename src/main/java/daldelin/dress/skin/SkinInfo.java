package daldelin.dress.skin;

/**
 * Сведения о скине игрока: геометрия и два хеша.
 *
 * <p>{@code fullHex} — sha256 пикселей всей текстуры, {@code regionHex} — sha256 только областей
 * из {@link SkinHash}; оба в виде hex-строк.
 */
public final class SkinInfo {

	public int width;
	public int height;
	public boolean slimPixel;
	public String fullHex;
	public String regionHex;
	/** Результат сравнения; {@code NONE}, если сравнения не было. */
	public String match;
	/** Короткая причина, почему сведений нет или они неполны. */
	public String reason;
	/** Откуда взят скин; '-' — не определён. */
	public char source;

	/**
	 * match and reason are left null. Only reason() sets match to "NONE".
	 */
	public SkinInfo(int width, int height, boolean slimPixel, String fullHex,
			String regionHex, char source) {
		this.width = width;
		this.height = height;
		this.slimPixel = slimPixel;
		this.fullHex = fullHex;
		this.regionHex = regionHex;
		this.source = source;
	}

	/** Тот же конструктор, но хеши передаются байтами; {@code null} остаётся {@code null}. */
	public SkinInfo(int width, int height, boolean slimPixel, byte[] sha256Full,
			byte[] sha256Region, char source) {
		// HexFormat.of() writes lowercase hex, 64 characters for a SHA-256 hash.
		this(width, height, slimPixel, sha256Full == null ? null : SkinHash.hex(sha256Full),
				sha256Region == null ? null : SkinHash.hex(sha256Region), source);
	}

	/** Сведения без скина: только причина и {@code match = NONE}. */
	public static SkinInfo reason(String reason) {
		// The String cast selects this constructor. A bare null would be ambiguous with the byte[]
		// overload and would not compile.
		SkinInfo info = new SkinInfo(0, 0, false, (String) null, null, '-');
		info.match = "NONE";
		info.reason = reason;
		return info;
	}

	@Override
	public String toString() {
		// A null field prints as "—", so an unset match is shown differently from "NONE" set by
		// reason().
		return width + "x" + height + (slimPixel ? " slim" : " wide") + " full "
				+ (fullHex == null ? "—" : fullHex) + " region "
				+ (regionHex == null ? "—" : regionHex) + " match "
				+ (match == null ? "—" : match) + (reason == null ? "" : " reason " + reason)
				+ " source " + source;
	}
}
