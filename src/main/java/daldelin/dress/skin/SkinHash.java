package daldelin.dress.skin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 пикселей скина: всей текстуры либо только областей из {@link #REGIONS}.
 *
 * <p>Хешируются строки в порядке {@code y, x}, по 4 байта на пиксель (R, G, B, A); полностью
 * прозрачные пиксели и пиксели вне областей пишутся нулями.
 */
public final class SkinHash {

	// ▸ прямоугольники [x0, y0, x1, y1) в координатах скина 64x64; для больших скинов
	// координаты делятся на масштаб width / 64

	static final int[] REGIONS = { 0, 0, 64, 16, 0, 16, 16, 32, 16, 16, 40, 32, 0, 32, 16, 48, 16,
			32, 40, 48, 0, 48, 16, 64, 16, 48, 32, 64 };

	private SkinHash() {
	}

	/** Хеш всей текстуры. */
	public static byte[] full(SkinImage img) {
		return digest(img, false);
	}

	/**
	 * Хеш только областей {@link #REGIONS}.
	 *
	 * @return {@code null}, если скин не квадратный или его сторона не кратна 64
	 */
	public static byte[] region(SkinImage img) {
		return img.width != img.height || img.width % 64 != 0 ? null : digest(img, true);
	}

	/** Хеш в виде hex-строки. */
	public static String hex(byte[] h) {
		return HexFormat.of().formatHex(h);
	}

	private static byte[] digest(SkinImage img, boolean regions) {
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException("нет SHA-256 в JDK", e);
		}
		int w = img.width;
		// Scale of skin pixels per 64x64 unit. For example, a 128x128 skin has r = 2, so pixel
		// (100, 40) is tested as unit (50, 20). A full hash uses r = 1 and skips the region test.
		int r = regions ? w / 64 : 1;
		// One row buffer is reused. Every byte is rewritten for each row before update().
		byte[] row = new byte[w * 4];
		for(int y = 0; y < img.height; y++) {
			for(int x = 0; x < w; x++) {
				int c = img.argb[y * w + x];
				int o = x * 4;
				// Fully transparent pixels hash as zeros whatever their RGB, so invisible colour
				// differences do not change the hash.
				if(c >>> 24 == 0 || (regions && !inRegion(x / r, y / r))) {
					row[o] = 0;
					row[o + 1] = 0;
					row[o + 2] = 0;
					row[o + 3] = 0;
				} else {
					row[o] = (byte) (c >>> 16);
					row[o + 1] = (byte) (c >>> 8);
					row[o + 2] = (byte) c;
					// Alpha goes last: bytes are R, G, B, A regardless of the ARGB packing.
					row[o + 3] = (byte) (c >>> 24);
				}
			}
			sha.update(row);
		}
		return sha.digest();
	}

	static boolean inRegion(int ux, int uy) {
		for(int i = 0; i < REGIONS.length; i += 4) {
			if(ux >= REGIONS[i] && ux < REGIONS[i + 2] && uy >= REGIONS[i + 1]
					&& uy < REGIONS[i + 3]) {
				return true;
			}
		}
		return false;
	}
}
