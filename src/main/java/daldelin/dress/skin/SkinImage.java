package daldelin.dress.skin;

/**
 * Изображение скина: размеры и пиксели в упакованном ARGB.
 */
public final class SkinImage {

	public final int width, height;
	/** Пиксели строчками сверху вниз, слева направо, упакованным ARGB (альфа в старшем байте). */
	public final int[] argb;

	public SkinImage(int width, int height) {
		// multiplyExact throws ArithmeticException when width·height overflows int. A negative
		// product fails in the array allocation before the size checks below.
		this(width, height, new int[Math.multiplyExact(width, height)]);
	}

	public SkinImage(int width, int height, int[] argb) {
		if(width <= 0 || height <= 0) {
			throw new IllegalArgumentException("размер " + width + "x" + height);
		}

		if(argb == null || argb.length != Math.multiplyExact(width, height)) {
			throw new IllegalArgumentException("длина argb "
					+ (argb == null ? "null" : argb.length) + " \u2260 " + width + "\u00b7" + height);
		}

		this.width = width;
		this.height = height;
		// The array is kept by reference: set() writes through to the caller's array. copy()
		// clones it.
		this.argb = argb;
	}

	public int get(int x, int y) {
		// Only the flat index is bounds-checked. An x at or past width reads from the next row.
		return argb[y * width + x];
	}

	public void set(int x, int y, int c) {
		argb[y * width + x] = c;
	}

	public SkinImage copy() {
		return new SkinImage(width, height, argb.clone());
	}

	// ▸ каналы ARGB с альфой в старшем байте

	public static int a(int c) {
		return c >>> 24;
	}

	public static int r(int c) {
		return (c >>> 16) & 255;
	}

	public static int g(int c) {
		return (c >>> 8) & 255;
	}

	public static int b(int c) {
		return c & 255;
	}

	public static int argb(int a, int r, int g, int b) {
		// Components are not masked. Each must be 0..255, or its bits spill into the neighbouring
		// channel.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	// ▸ rgbA255: тот же цвет с полной альфой; swapRB: перестановка каналов R и B (ARGB <-> ABGR)

	public static int rgbA255(int c) {
		return 0xFF000000 | (c & 0xFFFFFF);
	}

	public static int swapRB(int c) {
		// Example: 0x11223344 becomes 0x11443322; alpha and green stay in place.
		return (c & 0xFF00FF00) | ((c >>> 16) & 255) | ((c & 255) << 16);
	}

	@Override
	public String toString() {
		return "SkinImage[" + width + "x" + height + "]";
	}
}
