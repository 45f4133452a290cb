package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * This class is the NetQueueExecutor that is used as 
 *  a worker thread to run the network queue.
 *
 */
public class NetQueueExecutor {

    /** Current Request ID */
    public static String currentRequestId = null;

    /** Runnable worker */
    public static Runnable worker = new Runnable() {
        @Override
        public void run() {
            // Locking the shared Runnable lets only one run drain the queue at a time.
            synchronized (this) {
                try {
                    while (ExportState.pendingListeners.size() != 0) {

                        // When export is disabled the loop stops and the running marker is
                        // cleared.
                        if (!ExportState.canExport.get()) {
                            currentRequestId = null;
                            return;
                        }

                        // Get next request
                        ExportListener rr = NetworkQueueController.dequeue();

                        // An empty queue ends the worker. The finally block resets the marker.
                        if (rr == null) {
                            return;
                        }

                        // Run it
                        currentRequestId = rr.tag;
                        LogRegistry.dispatch(LogLevel.DEBUG.level,
                                "TUNetworkQueueExecutor",
                                "NETWORK Q: RUN " + currentRequestId,
                                null);

                        Runnable task = rr.task;
                        if (task != null) {
                            task.run();
                        }

                        // After each task, a backlog of more than six requests is discarded.
                        if (NetworkQueueController.size() > 6) {
                            NetworkQueueController.clear();
                        }

                        ErrorReporter.logDebug("TUNetworkQueueExecutor",
                            "COMPLETED FOR: " + currentRequestId);
                        // Pauses 500 ms between requests.
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    LogRegistry.dispatch(LogLevel.WARNING.level,
                            "TUNetworkQueueExecutor",
                            "Error while processing network object. " + e.getMessage(),
                            e);
                    // Any failure drops the whole remaining queue.
                    NetworkQueueController.clear();
                } finally {
                    // A null id tells startWorker that no worker is running. It is cleared under the
                    // queue's lock, and a job enqueued while the id was still set is started here
                    // (startWorker returns at once for an empty queue).
                    synchronized (ExportState.pendingListeners) {
                        currentRequestId = null;
                        if (ExportState.canExport.get()) {
                            startWorker();
                        }
                    }
                }
            }
        }
    };

    /**
     *  Starts the network queue executor worker thread if necessary
     */
    synchronized public static void startWorker() {

        // Nothing to do
        if (NetworkQueueController.size() == 0) {
            // Only an empty, unflagged queue resets the marker here.
            if (!NetworkQueueController.isFlagged()) {
                currentRequestId = null;
            }
            return;
        }

        // currentRequestId doubles as a running flag. "temp" is set before the thread starts, so a
        // second call cannot start another worker.
        if (currentRequestId == null) {
            currentRequestId = "temp";
            // Create a new worker thread and run
            try {
                Thread t = new Thread(worker);
                t.setName("TUNetQ");
                t.setUncaughtExceptionHandler(CrashHandler.getInstance());
                t.start();
            } catch (OutOfMemoryError e) {
                LogRegistry.dispatch(LogLevel.ERROR.level,
                        "TUNetworkQueueExecutor",
                        "OOM while creating NetQueue thread.",
                        null);
            } catch (Exception e) {
                LogRegistry.dispatch(LogLevel.ERROR.level,
                        "TUNetworkQueueExecutor",
                        "Exception while creating NetQueue thread.",
                        e);
            } catch (InternalError e) {
                LogRegistry.dispatch(LogLevel.ERROR.level,
                        "TUNetworkQueueExecutor",
                        "InternalError while creating NetQueue thread.",
                        null);
            }
        }
    }

}
