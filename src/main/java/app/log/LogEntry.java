/*
 * One slot of the circular log buffer in Log, holding a level and a message that may include the
 * cause's text.
 */
package app.log;

/** 
 * A single log message with its level.
 **/
public final class LogEntry {
    private LogLevel level;

    private String message;

    protected LogEntry(LogLevel level, String message) {
        update(level, message);
    }
    /**
     * Lets Log overwrite the oldest entry in place once the buffer has wrapped.
     */
    protected void update(LogLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    /** {@inheritDoc} */
    public String toString() {
        return new StringBuffer().
            append("[").append(level).append("] ").
            append(message).toString();
    }
}
