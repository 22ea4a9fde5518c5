package daldelin.dress.pose;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;
import java.util.Objects;

/**
 * "VDRC" skeleton record: a fixed-size binary unit that stores and reads
 * {@link PoseFrame} completely.
 *
 * <p><b>Format v1</b>, {@link #RECORD_BYTES} bytes, little-endian, in order:
 * <ol>
 *   <li>time: {@code long frameIndex}, {@code long timeNanos}, {@code float
 *       tickDelta};</li>
 *   <li>status: {@code int flags}, {@code byte vehicle}, {@code byte boobFlags}
 *       (bit 0-{@code active}, bit 1-{@code physics}, bit 2-{@code uniboob},
 *       bit 3-{@code armorCovered}), {@code 2 unused padding} zero;</li>
 *   <li>binding: {@code int worldEpoch}, {@code int entityId};</li>
 *   <li>spatial: {@code double unit}, {@code double rootR[9]},
 *       {@code double rootT[3]}, {@code double rootWorld[3]},
 *       {@code double positionOffset[3]};</li>
 *   <li>parts: {@code float pivot[21]}, {@code float angle[21]},
 *       {@code float scale[21]}, {@code float bend[12]};</li>
 *   <li>physics/control: {@code float leaningPitch}, {@code float
 *       fallFlyingTicks}, {@code float deathTime}, {@code float bodyYawRad},
 *       {@code float headPitchRad};</li>
 *   <li>breast: {@code float bust}, {@code cleavage}, {@code xOff}, {@code yOff},
 *       {@code zOff}, {@code sizeL}, {@code sizeR}, {@code bounceYL}, {@code bounceYR},
 *       {@code bounceRotL}, {@code bounceRotR};</li>
 *   <li>entry: {@code float entryScale};</li>
 *   <li>{@code int crc32} — IEEE CRC32 over {@code byte[0, CRC_OFFSET)}.</li>
 * </ol>
 * Total {@code 556} data + {@code 4} CRC = {@link #RECORD_BYTES} {@code 560} bytes.
 *
 * <p><b>Stateless:</b> both methods only touch the given buffer and frame.
 * Buffers that are not little-endian are rejected with an exception.
 */
public final class PoseFrameCodec {

    /** Magic "VDRC" little-endian. */
    public static final int MAGIC = 0x43524456;// "VDRC"
    public static final int VERSION = 1;

    /** Data part: everything except CRC is included. */
    public static final int CRC_OFFSET = 556;
    /** Complete record: data {@link #CRC_OFFSET} bytes + IEEE CRC32 4 bytes. */
    public static final int RECORD_BYTES = 560;

    /**
     * Bit positions inside the packed breast byte. Reader and writer must agree on them.
     */
    private static final int BIT_ACTIVE = 0x1;
    private static final int BIT_PHYSICS = 0x2;
    private static final int BIT_UNIBOOB = 0x4;
    private static final int BIT_ARMOR = 0x8;

    /** Table for IEEE CRC32 (reversed polynomial 0xEDB88320), computed once. */
    private static final int[] CRC_TABLE = crcTable();

    /** {@link VehicleKind#values()} cache, so reads do not copy the array. */
    private static final VehicleKind[] VEHICLES = VehicleKind.values();

    private PoseFrameCodec() {
    }

    /**
     * Writes the fields of {@code p} to {@code outLE} at its current {@code position}
     * and advances the position by {@link #RECORD_BYTES}.
     *
     * @throws IllegalArgumentException when the buffer is not {@link ByteOrder#LITTLE_ENDIAN}
     * @throws ReadOnlyBufferException  if the buffer is read-only
     * @throws BufferOverflowException  when there is less than {@link #RECORD_BYTES} remaining
     */
    public static void write(PoseFrame p, ByteBuffer outLE) {
        // Every check runs before the first put, so a failed write leaves the buffer's contents
        // and position unchanged.
        requireLittleEndian(outLE);
        Objects.requireNonNull(p, "pose");
        // checked up front so that nothing is written into an unusable buffer
        if (outLE.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        if (outLE.remaining() < RECORD_BYTES) {
            throw new BufferOverflowException();
        }
        // Absolute start of the record. The CRC and the layout check are both taken relative to
        // it.
        int start = outLE.position();
        BreastState b = p.breast;

        outLE.putLong(p.frameIndex);
        outLE.putLong(p.timeNanos);
        outLE.putFloat(p.tickDelta);

        outLE.putInt(p.flags);
        // A null vehicle is written as ordinal 0. Ordinals above 255 would not survive the byte.
        outLE.put((byte) (p.vehicle == null ? 0 : p.vehicle.ordinal()));
        outLE.put((byte) ((b.active ? BIT_ACTIVE : 0)
                | (b.physics ? BIT_PHYSICS : 0)
                | (b.uniboob ? BIT_UNIBOOB : 0)
                | (b.armorCovered ? BIT_ARMOR : 0)));
        // Padding is always zero so the CRC does not depend on stale buffer bytes.
        outLE.putShort((short) 0);

        outLE.putInt(p.worldEpoch);
        outLE.putInt(p.entityId);

        outLE.putDouble(p.unit);
        putDoubles(outLE, p.rootR);
        putDoubles(outLE, p.rootT);
        putDoubles(outLE, p.rootWorld);
        putDoubles(outLE, p.positionOffset);

        putFloats(outLE, p.pivot);
        putFloats(outLE, p.angle);
        putFloats(outLE, p.scale);
        putFloats(outLE, p.bend);

        outLE.putFloat(p.leaningPitch);
        outLE.putFloat(p.fallFlyingTicks);
        outLE.putFloat(p.deathTime);
        outLE.putFloat(p.bodyYawRad);
        outLE.putFloat(p.headPitchRad);

        outLE.putFloat(b.bust);
        outLE.putFloat(b.cleavage);
        outLE.putFloat(b.xOff);
        outLE.putFloat(b.yOff);
        outLE.putFloat(b.zOff);
        outLE.putFloat(b.sizeL);
        outLE.putFloat(b.sizeR);
        outLE.putFloat(b.bounceYL);
        outLE.putFloat(b.bounceYR);
        outLE.putFloat(b.bounceRotL);
        outLE.putFloat(b.bounceRotR);

        outLE.putFloat(p.entryScale);
        // guard against the written fields drifting from the declared layout
        if (outLE.position() - start != CRC_OFFSET) {
            throw new IllegalStateException("VDRC layout");
        }
        // crc32 uses absolute reads and leaves the position at start + 556, so this putInt lands
        // in the CRC slot.
        outLE.putInt(crc32(outLE, start, CRC_OFFSET));
    }

    /**
     * Reads one record from {@code inLE} at {@code inLE.position()} into {@code out}
     * and advances the position by {@link #RECORD_BYTES}. The CRC is checked before
     * any field is read.
     *
     * @throws IllegalArgumentException when the buffer is not {@link ByteOrder#LITTLE_ENDIAN}
     * @throws BufferUnderflowException if fewer than {@link #RECORD_BYTES} bytes remain
     * @throws IllegalStateException if the CRC32 does not match
     */
    public static void read(ByteBuffer inLE, PoseFrame out) {
        requireLittleEndian(inLE);
        Objects.requireNonNull(out, "out");
        // Checked first so that a short buffer throws BufferUnderflowException, not the
        // IndexOutOfBoundsException from the absolute getInt below.
        if (inLE.remaining() < RECORD_BYTES) {
            throw new BufferUnderflowException();
        }
        int start = inLE.position();
        // On a mismatch, neither out nor the buffer position has been touched.
        if (crc32(inLE, start, CRC_OFFSET) != inLE.getInt(start + CRC_OFFSET)) {
            throw new IllegalStateException("VDRC crc");
        }
        BreastState b = out.breast;

        out.frameIndex = inLE.getLong();
        out.timeNanos = inLE.getLong();
        out.tickDelta = inLE.getFloat();

        out.flags = inLE.getInt();
        // Masking turns the byte into 0 to 255. An ordinal unknown to this build maps to OTHER
        // instead of throwing.
        int vehicle = inLE.get() & 0xFF;
        out.vehicle = vehicle < VEHICLES.length ? VEHICLES[vehicle] : VehicleKind.OTHER;
        // The byte may sign-extend, but only the low four bits are tested. Higher bits are
        // ignored.
        int bits = inLE.get();
        b.active = (bits & BIT_ACTIVE) != 0;
        b.physics = (bits & BIT_PHYSICS) != 0;
        b.uniboob = (bits & BIT_UNIBOOB) != 0;
        b.armorCovered = (bits & BIT_ARMOR) != 0;
        // Padding is skipped and not checked. It is already covered by the CRC.
        inLE.getShort();

        out.worldEpoch = inLE.getInt();
        out.entityId = inLE.getInt();

        out.unit = inLE.getDouble();
        getDoubles(inLE, out.rootR);
        getDoubles(inLE, out.rootT);
        getDoubles(inLE, out.rootWorld);
        getDoubles(inLE, out.positionOffset);

        getFloats(inLE, out.pivot);
        getFloats(inLE, out.angle);
        getFloats(inLE, out.scale);
        getFloats(inLE, out.bend);

        out.leaningPitch = inLE.getFloat();
        out.fallFlyingTicks = inLE.getFloat();
        out.deathTime = inLE.getFloat();
        out.bodyYawRad = inLE.getFloat();
        out.headPitchRad = inLE.getFloat();

        b.bust = inLE.getFloat();
        b.cleavage = inLE.getFloat();
        b.xOff = inLE.getFloat();
        b.yOff = inLE.getFloat();
        b.zOff = inLE.getFloat();
        b.sizeL = inLE.getFloat();
        b.sizeR = inLE.getFloat();
        b.bounceYL = inLE.getFloat();
        b.bounceYR = inLE.getFloat();
        b.bounceRotL = inLE.getFloat();
        b.bounceRotR = inLE.getFloat();

        out.entryScale = inLE.getFloat();
        // skip the CRC, already verified above
        inLE.getInt();
    }

    private static void requireLittleEndian(ByteBuffer buf) {
        if (buf.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("VDRC: нужен ByteOrder.LITTLE_ENDIAN");
        }
    }

    private static void putDoubles(ByteBuffer buf, double[] a) {
        for (double v : a) {
            buf.putDouble(v);
        }
    }

    private static void putFloats(ByteBuffer buf, float[] a) {
        for (float v : a) {
            buf.putFloat(v);
        }
    }

    private static void getDoubles(ByteBuffer buf, double[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = buf.getDouble();
        }
    }

    private static void getFloats(ByteBuffer buf, float[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = buf.getFloat();
        }
    }

    /**
     * IEEE CRC32 of the byte range {@code [from, from + length)}, read with absolute
     * indices so the buffer position is not changed.
     */
    static int crc32(ByteBuffer buf, int from, int length) {
        // Standard IEEE CRC32 with an all-ones start and a final inversion, so the result matches
        // java.util.zip.CRC32 over the same bytes.
        int c = 0xFFFFFFFF;
        int end = from + length;
        for (int i = from; i < end; i++) {
            // The signed byte sign-extends, but & 0xFF keeps only its low eight bits as the table
            // index.
            c = CRC_TABLE[(c ^ buf.get(i)) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    /**
     * One entry per byte value, each from eight reflected shift steps.
     */
    private static int[] crcTable() {
        int[] t = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            t[n] = c;
        }
        return t;
    }
}
