package app.log;

/** 
 * Used to describe the possible LogLevels the Logger can work with.
 **/
public final class LogLevel {

    /** Show only debug messages and worse */
    public static final LogLevel DEBUG = new LogLevel("Debug", 1);

    /** Show only information messages and worse */
    public static final LogLevel INFO = new LogLevel("Info", 2);

    /** Show only warning messages and worse */
    public static final LogLevel WARN = new LogLevel("Warn", 3);

    /** Show only error messages and worse */
    public static final LogLevel ERROR = new LogLevel("Error", 4);

    /**
     * Severity rank from 1 for DEBUG to 4 for ERROR; Log compares these numbers.
     */
    protected final int level;
    private String label;

    /**
     * Private, so only the four constants exist and levels can be compared by reference.
     */
    private LogLevel(String label, int level) {
        this.label = label;
        this.level = level;
    }

    /** {@inheritDoc} */
    public String toString() {
        // The label is what appears in brackets in log output.
        return label;
    }
}
