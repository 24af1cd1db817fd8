package app.log;

/** 
 * Provides a circular log buffer.
 *
 * <p>By default all messages info and worse
 *    are logged to System.err.</p>
 **/
public final class Log {

    /** By default logs all info messages and worse */
    private static LogLevel level = LogLevel.INFO;

    /** Used to limit number of logEntries in buffer */
    private static int logSize = 35;

    /** Used to store messages for the Log */
    private static LogEntry[] buffer; 

    /** Points to the 'head' of the buffer */
    private static int head; 

    /** Points to the 'tail' of the buffer */
    private static int tail; 

    static {
        // Allocates the buffer before any message can be written.
        reset();
    }
    /**
     * Sets the minimum log level, by default {@link LogLevel#INFO}
     * @param level LogLevel the new minimum logLevel
     **/
    public static void setLevel(LogLevel level) {
        Log.level = level;
    }

    /** 
     * Logs a debug message, if the log level is sufficient.
     *
     * @param msg the log message
     **/
    public static void debug(String msg) {
        // Lower numbers are less severe; a message is written when the set level is at or below
        // the message's own level.
        if(level.level <= LogLevel.DEBUG.level) write(msg, LogLevel.DEBUG, null);
    }

    
    /** 
     * Logs an information message, if the log level is sufficient.
     *
     * @param msg the log message
     **/
    public static void info(String msg) {
        if(level.level <= LogLevel.INFO.level) write(msg, LogLevel.INFO, null);
    }


    /** 
     * Logs a warning, if the log level is sufficent.
     *
     * @param msg the log message
     * @param e an associated {@link Throwable}
     **/
    public static void warn(String msg, Throwable e) {
        if(level.level <= LogLevel.WARN.level) write(msg, LogLevel.WARN, e);
    }
    /** 
     * Logs an error message, if the log level is sufficient.
     *
     * @param msg the log message
     * @param e an associated {@link Throwable}
     **/
    public static void errorWithCause(String msg, Throwable e) {
        if(level.level <= LogLevel.ERROR.level) write(msg, LogLevel.ERROR, e);
    }

    /** 
     * Logs an error message, if the log level is sufficient.
     *
     * @param msg the log message
     **/
    public static void error(String msg) {
        if(level.level <= LogLevel.ERROR.level) write(msg, LogLevel.ERROR, null);
    }



    /** 
     * Prints a message to System.err and adds it to the log buffer.
     *
     * @param msg the log message
     * @param level the log level
     * @param e an associated {@link Throwable}, may be <code>null</code>
     **/
    private synchronized static void write(String msg, LogLevel level, Throwable e) {
        // A null message is logged as an empty string.
        if(msg == null) msg = "";        
        String fullMsg = msg;
        
        // The buffer entry gets the Throwable's text; the console gets the full stack trace
        // instead.
        if(e != null)
            fullMsg += "\n" + e.toString();
        System.err.print("[");
        System.err.print(level);
        System.err.print("] ");
        System.err.println(msg);
        if(e != null) e.printStackTrace();

        // tail moves first. head starts at -1, so the first write sets head to 0.
        tail = (tail + 1) % logSize;
        
        // When tail reaches head the buffer is full: the oldest entry is reused and head moves on.
        // With 35 slots, the 36th write overwrites slot 0 and head becomes 1.
        if(tail == head) { 
            buffer[tail].update(level, fullMsg);
            head = (head + 1) % logSize;
        } else {
            buffer[tail] = new LogEntry(level, fullMsg);
            if(head < 0) head = 0;
        }
    }
    
    /**
     * -1 for both head and tail marks an empty log.
     */
    private synchronized static void reset() {
        head = -1; 
        tail = -1; 
        buffer = new LogEntry[logSize];
    }

}
