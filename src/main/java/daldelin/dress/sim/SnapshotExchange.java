/*
 * Triple-buffers snapshots between one writer and one reader without locks: publish swaps the
 * filled write buffer into the shared slot marked FRESH, and acquireForFrame swaps it out only
 * when FRESH, otherwise returning the last buffer read, or null before any.
 */
package daldelin.dress.sim;

import java.util.concurrent.atomic.AtomicInteger;

public final class SnapshotExchange {

    public static final int FRESH = 4;

    private final SimSnapshot[] buf;
    // Low two bits: index of the shared buffer; FRESH bit: it holds an unread publish.
    private final AtomicInteger shared = new AtomicInteger(1);

    private volatile int writeIdx = 0;
    private int readIdx = 2;
    private boolean published;

    public SnapshotExchange(int nCloth, int nHair) {
        buf = new SimSnapshot[] {
                new SimSnapshot(nCloth, nHair),
                new SimSnapshot(nCloth, nHair),
                new SimSnapshot(nCloth, nHair)
        };
    }

    public SimSnapshot writeBuffer() { return buf[writeIdx]; }

    public void publish() {
        // Example: from the start shared = 1, so the first publish sets shared to 0 | FRESH and
        // writing moves to buffer 1.
        int s = shared.getAndSet(writeIdx | FRESH);
        writeIdx = s & 3;
    }

    public SimSnapshot acquireForFrame() {
        if ((shared.get() & FRESH) == 0) {
            return published ? buf[readIdx] : null;
        }

        int s = shared.getAndSet(readIdx);
        readIdx = s & 3;
        published = true;
        return buf[readIdx];
    }

    public SimSnapshot current() {
        return published ? buf[readIdx] : null;
    }
}
