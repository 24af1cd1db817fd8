/*
 * Mutable pair of a track Segment and an int weight, initially null and zero.
 */
package app.util;

import app.gps.track.Segment;

public final class Slot {

    public Segment target = null;
    public int weight = 0;

    public Slot() {

    }
}
