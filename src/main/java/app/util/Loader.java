package app.util;

/**
 * The Loader class runs file tasks on their own thread and waits until the task signals.
 *
 */
public final class Loader {

    /* package scope */
    String name = null;

    FileTask worker = null;

    public Loader() {
    }

    /**
     * Runs a default task on the named file.
     */
    public final void start2() {
        worker = new FileTask(name, this);

        runAndWait(worker);
    }

    private static void runAndWait(FileTask task) {


        synchronized (task)
        {
            (new Thread(task)).start();

            try {
                task.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs a task on the named file with the delete request set.
     */
    public final void startPrefetch() {
        worker = new FileTask(name, this);
        worker.deleteRequested = true;

        runAndWait(worker);
    }

    /**
     * Runs a task on the named file with the exists request set.
     */
    public final void startCompact() {
        worker = new FileTask(name, this);
        worker.existsRequested = true;

        runAndWait(worker);
    }
}
