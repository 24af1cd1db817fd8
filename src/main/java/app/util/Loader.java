package app.util;

/**
 * The Loader class runs file tasks on their own thread and waits until the task signals.
 *
 */
public final class Loader {

    /* package scope */
    String url = null;

    /**
     * The task of the most recent call; it stays set after that call returns.
     */
    FileTask task = null;

    public Loader() {
    }

    /**
     * Runs a default task on the named file.
     */
    public final void open() {
        task = new FileTask(url, this);

        runAndWait(task);
    }

    private static void runAndWait(FileTask task) {


        // Taking the task's lock before starting the thread means a signal sent under that lock
        // waits until wait() releases it, so it cannot be missed.
        synchronized (task)
        {
            (new Thread(task)).start();

            try {
                // Any interruption or other exception ends the wait early and is dropped.
                task.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs a task on the named file with the delete request set.
     */
    public final void delete() {
        task = new FileTask(url, this);
        task.deleteRequested = true;

        runAndWait(task);
    }

    /**
     * Runs a task on the named file with the exists request set.
     */
    public final void checkExists() {
        task = new FileTask(url, this);
        task.existsRequested = true;

        runAndWait(task);
    }
}
