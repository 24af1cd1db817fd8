package app.util;

import java.io.OutputStream;

/**
 * The Log class keeps the most recent messages inside a static array of strings
 * and writes each message, with a time stamp, to the trace stream when one is open.
 *
 */
public final class Log {

    /**
     * The 50 most recent messages are kept in a ring.
     */
    private static int capacity = 50;

    private static String[] recent;

    private static int index = 0;

    static {
        recent = new String[capacity];
    }

    /**
     * Logs a message.
     *
     * @param message
     *            the message to write
     */
    public synchronized static void log(String message) {
        // Once full, the oldest message is overwritten; synchronized keeps index and array
        // consistent across threads.
        recent[index++] = message;

        if (index == capacity) {
            index = 0;
        }

        OutputStream log;

        // Only writes when openStream(1) returns a stream. Write failures are swallowed, so an I/O
        // error never reaches the caller.
        if ((log = TraceFiles.openStream(1)) != null) {
            try {
                log.write(new StringBuffer(String.valueOf(CacheFiles.formatTimestamp(2))).append(" ")
                        .append(message).toString().getBytes());

                log.write(CacheFiles.LINE_BREAK.getBytes());
                log.flush();
            } catch (Exception e) {
            }
        }
    }
}
