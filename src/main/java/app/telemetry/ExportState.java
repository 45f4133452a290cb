/*
 * Process-wide export state: a shared flag starting true, and a list of ExportListener.
 */
package app.telemetry;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExportState {

    public static AtomicBoolean canExport = new AtomicBoolean(true);
    public static final LinkedList<ExportListener> pendingListeners = new LinkedList<>();
}
