package daldelin.dress.skin;

/**
 * Заголовок PNG: ширина и высота из IHDR, без декодирования картинки.
 */
public final class PngHeader {

	private static final int[] SIG =
			{ 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

	private PngHeader() {
	}

	/**
	 * @return {@code ширина << 32 | высота}, либо {@code -1}, если это не PNG или первый чанк
	 *         не IHDR
	 */
	public static long size(byte[] png) {
		// 24 bytes = 8 signature, 4 chunk length, 4 chunk type, 4 width, 4 height.
		if(png == null || png.length < 24) {
			return -1;
		}

		for(int i = 0; i < 8; i++) {
			if((png[i] & 0xFF) != SIG[i]) {
				return -1;
			}
		}
		// первый чанк обязан быть IHDR
		if(png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
			return -1;
		}

		// Mask both halves to unsigned. Without the mask on h, a set top bit would sign-extend
		// over the width bits.
		long w = beInt(png, 16) & 0xFFFFFFFFL;
		long h = beInt(png, 20) & 0xFFFFFFFFL;
		return (w << 32) | h;
	}

	public static int width(long size) {
		return (int) (size >>> 32);
	}

	public static int height(long size) {
		return (int) size;
	}

	private static int beInt(byte[] b, int at) {
		return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8)
				| (b[at + 3] & 0xFF);
	}
}
