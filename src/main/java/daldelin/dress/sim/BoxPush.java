package daldelin.dress.sim;

import daldelin.dress.pose.BodyKinematics;

/**
 * Box push kernel: moves a point that lies strictly inside a
 * {@link Colliders.Box} out onto one of the box's allowed faces, working
 * in the body-local (shear-folded) frame of a {@link ShearFrame}.
 *
 * <p>Holds only scratch arrays. The result is exposed as public
 * {@code qx/qy/qz/face/hadEntry} fields, overwritten on every successful
 * call; callers that need them per point must read them immediately.</p>
 */
public final class BoxPush
{
    /** Last push result. Valid only for a {@code true} return; overwritten per call. */
    public double qx, qy, qz;
    /**
     * Stays -1 until the first successful push, so -1 means no face has ever been published.
     */
    public int face = -1;
    /**
     * True when the chosen face was picked from the faces the previous
     * point lay beyond (entry mode); false when the push fell back to the
     * nearest allowed face.
     */
    public boolean hadEntry;

    /* scratch — sized to 6 (the six faces); allocated once */
    private final double[] loc      = new double[3];
    private final double[] prevLocal= new double[3];
    private final double[] dist     = new double[6];
    private final double[] snapLocal= new double[6];
    private final double[] snapPrev = new double[6];
    private final double[] snapPlane= new double[6];
    private final boolean[] entered = new boolean[6];

    /**
     * Push world point ({@code x,y,z}) out of box {@code b} using face
     * frame {@code f1}. The previous point ({@code ox,oy,oz}) in frame
     * {@code f0} decides which faces were crossed on the way in.
     *
     * <ol>
     *   <li>Map the new point through {@code f1} (undoing its shear) to a
     *       box-local point; if it is not strictly inside the box, return
     *       {@code false}.</li>
     *   <li>Map the previous point through {@code f0} the same way and mark
     *       every face whose outer side it lay on.</li>
     *   <li>If any allowed face is marked, pick the one with the largest
     *       {@code t = (plane − prev) / (loc − prev)}; otherwise pick the
     *       nearest allowed face. The {@code inner} face is penalised
     *       ({@code t -= 2.0}, or distance {@code * 4.0}).</li>
     *   <li>If no allowed face exists, return {@code false}.</li>
     *   <li>Snap the point onto the chosen face plane, reapply the shear,
     *       map back to world and publish via {@code qx/qy/qz}.</li>
     * </ol>
     *
     * @param x,y,z    the new world point to push.
     * @param ox,oy,oz the previous world point (for entry detection).
     * @param f0       face frame for the previous point.
     * @param f1       face frame for the new point and the result.
     * @param b        box to push out of.
     * @param inner    face index to penalise, or {@code -1} for none.
     * @param compat   passed to {@link F32#q} for every compared value.
     * @return {@code true} if the point was inside the box and was pushed
     *   onto a face, {@code false} otherwise (no update).
     */
    public boolean push(double x, double y, double z, double ox, double oy, double oz,
                        ShearFrame f0, ShearFrame f1, Colliders.Box b, int inner, boolean compat)
    {
        /* fold the new point into box-local coordinates, undoing the frame's shear */
        double lx, ly, lz;
        f1.fr.toLocal(x, y, z, loc, 0);
        lx = loc[0]; ly = loc[1]; lz = loc[2];
        // The shear is undone only when the frame has one; with k == 0 the box-local y is used as
        // is.
        if (f1.k != 0.0)
            ly = BodyKinematics.invShearY(ly, f1.shearS(lx, lz));

        /* not strictly inside the box: nothing to push */
        if (lx <= b.x0 || lx >= b.x1 || ly <= b.y0 || ly >= b.y1
         || lz <= b.z0 || lz >= b.z1) return false;

        f0.fr.toLocal(ox, oy, oz, prevLocal, 0);
        double px = prevLocal[0], py = prevLocal[1], pz = prevLocal[2];
        if (f0.k != 0.0)
            py = BodyKinematics.invShearY(py, f0.shearS(px, pz));

        /* dist = distance from the point to each face plane (nearest-face
           fallback). entered[f] = previous point lay on the outer side of
           face f's plane. */
        dist[0] = F32.q(b.x1 - lx, compat); dist[1] = F32.q(lx - b.x0, compat);
        dist[2] = F32.q(b.y1 - ly, compat); dist[3] = F32.q(ly - b.y0, compat);
        dist[4] = F32.q(b.z1 - lz, compat); dist[5] = F32.q(lz - b.z0, compat);
        // Inclusive tests: a previous point lying exactly on a plane counts as having crossed that
        // face.
        entered[0] = px >= b.x1; entered[1] = px <= b.x0;
        entered[2] = py >= b.y1; entered[3] = py <= b.y0;
        entered[4] = pz >= b.z1; entered[5] = pz <= b.z0;
        boolean any = false;
        // Only allowed faces count, so a crossing through a disallowed face still falls back to
        // the nearest-face branch.
        for (int f = 0; f < 6; f++) if (entered[f] && b.ok(f)) { any = true; break; }

        /* face selection: entry face when at least one allowed plane was
           crossed, nearest face otherwise. */
        int best = -1;
        if (any)
        {
            // Faces come in axis pairs (0/1 x, 2/3 y, 4/5 z; even = max plane, odd = min plane),
            // so both faces of a pair read the same coordinate.
            snapLocal[0] = F32.q(lx, compat);   snapLocal[1] = snapLocal[0];
            snapLocal[2] = F32.q(ly, compat);   snapLocal[3] = snapLocal[2];
            snapLocal[4] = F32.q(lz, compat);   snapLocal[5] = snapLocal[4];
            snapPrev[0]  = F32.q(px, compat);   snapPrev[1]  = snapPrev[0];
            snapPrev[2]  = F32.q(py, compat);   snapPrev[3]  = snapPrev[2];
            snapPrev[4]  = F32.q(pz, compat);   snapPrev[5]  = snapPrev[4];
            snapPlane[0] = F32.q(b.x1, compat); snapPlane[1] = F32.q(b.x0, compat);
            snapPlane[2] = F32.q(b.y1, compat); snapPlane[3] = F32.q(b.y0, compat);
            snapPlane[4] = F32.q(b.z1, compat); snapPlane[5] = F32.q(b.z0, compat);
            // With prev beyond the plane and the point inside, t lies in (0,1], and a larger t
            // means that plane was crossed later. Example: prev x 12, plane 10, point x 8 gives t
            // = 0.5.
            double bt = -1e9;
            for (int f = 0; f < 6; f++)
            {
                if (!b.ok(f) || !entered[f]) continue;
                double den = snapLocal[f] - snapPrev[f];
                // Quantisation can make both coordinates equal; t = 0 then avoids a division by
                // zero.
                double t = Math.abs(den) < 1e-9 ? 0.0 : (snapPlane[f] - snapPrev[f]) / den;
                /* penalise the inner face */
                if (f == inner) t -= 2.0;
                if (t > bt) { bt = t; best = f; }
            }
        }
        else
        {
            // Nearest allowed face. The inner face wins only when every other face is more than
            // four times as close. Example: inner 0.1 scores 0.4 and loses to a face at 0.3.
            double bd = 1e9;
            for (int f = 0; f < 6; f++)
            {
                if (!b.ok(f)) continue;
                double dd = (f == inner) ? dist[f] * 4.0 : dist[f];
                // Strict < keeps the lowest face index on ties.
                if (dd < bd) { bd = dd; best = f; }
            }
        }
        // Reached only when b.ok rejects every face, since entry mode always has at least one
        // allowed face.
        if (best < 0) return false;

        /* snap onto the chosen face plane, reapply the shear, map back to world */
        double nx = lx, ny = ly, nz = lz;
        // Quantised values only steer the face choice; the snap uses the raw plane coordinates.
        switch (best)
        {
            case Colliders.FACE_PX: nx = b.x1; break;  case Colliders.FACE_NX: nx = b.x0; break;
            case Colliders.FACE_PY: ny = b.y1; break;  case Colliders.FACE_NY: ny = b.y0; break;
            case Colliders.FACE_PZ: nz = b.z1; break;  default: nz = b.z0; break;
        }
        // The shear is re-evaluated at the snapped x and z, not at the original point.
        double ny2 = f1.k == 0.0 ? ny : ny + BodyKinematics.shearDy(ny, f1.shearS(nx, nz));
        // loc is reused as the output buffer; its box-local contents are no longer needed here.
        f1.fr.toWorld(nx, ny2, nz, loc, 0);
        this.qx = loc[0]; this.qy = loc[1]; this.qz = loc[2];
        // Fields are written only on this path; a false return leaves the previous result in
        // place.
        this.face = best;
        this.hadEntry = any;
        return true;
    }
}
