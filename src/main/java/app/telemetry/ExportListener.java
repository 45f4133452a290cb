package app.telemetry;

/**
 * One entry of the network queue (ExportState.pendingListeners): a job and its tag.
 */
public class ExportListener {
    public final Runnable task;
    public final String tag;

    public ExportListener(Runnable task, String tag) {
        this.task = task;
        this.tag = tag;
    }
}
