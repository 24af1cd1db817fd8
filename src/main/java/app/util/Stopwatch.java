package app.util;

/**
 * Stopwatch class used for timing.
 */
public final class Stopwatch {

    /** Total running time of Stopwatch */
    private long totalTime;

    /** Time when the Stopwatch was started */
    private long startTime;

    /** Duration of current timing */
    private long elapsed;

    /** Time when the Stopwatch was stopped */
    private long stopTime;

    /** The number of timed laps */
    private int laps = 0;

    /**
     * Create a Stopwatch.
     *
     * @param dbg Name of Stopwatch.
     */
    public Stopwatch(String dbg) { }

    /**
     * Start the stopwatch. This turns on any subsequent timing.
     *
     * @see #stop
     */
    public final void start() {
        // Only records the time; the span is added at stop.
        startTime = System.currentTimeMillis();
    }

    /**
     * Stop the stopwatch.
     * Any data between this and the previous start call will be
     * timed and added to a total.
     *
     * @see #start
     */
    public final void stop() {
        stopTime = System.currentTimeMillis();
        // Adds the span since the latest start: a start at 1000 ms and a stop at 1250 ms add 250
        // and one lap. Without a start, startTime is 0 and the whole clock value is added.
        elapsed = stopTime - startTime;
        totalTime += elapsed;
        laps++;
    }	
}
