package daldelin.dress.sim;

import daldelin.dress.pose.BodyFrames;

/**
 * Supplies the body's joint frames at a given time, written into the supplied {@link BodyFrames}.
 */
@FunctionalInterface
public interface FrameSource {

    /**
     * Fills the caller's BodyFrames rather than returning new frames.
     */
    void frameAt(double time, BodyFrames into);
}
