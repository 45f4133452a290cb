/*
 * Keeps a tag-keyed queue of export work in ExportState.pendingListeners and decides which
 * requests may enter it. A tag is refused while it is queued or while it equals
 * NetQueueExecutor.currentRequestId, the request being run. enqueueFirst instead replaces any
 * queued entry with that tag and puts the new one at the head. Whenever work is added while
 * ExportState.canExport is set, NetQueueExecutor.startWorker is called, and dequeue hands out the
 * head only while canExport is set.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;
import java.util.LinkedList;

public class NetworkQueueController {
    /**
     * Counts consecutive refused enqueue calls. It resets to 0 on an accepted insert, and once it
     * reaches 5 the next enqueue empties the queue first.
     */
    public static int failureCount = 0;

    public static boolean isCurrentTag(String tag) {
        String currentRequestId = NetQueueExecutor.currentRequestId;
        return currentRequestId != null && tag.equals(currentRequestId);
    }

    /**
     * Scans the whole list without taking the lock itself; enqueue, its caller here, already holds
     * it.
     */
    public static boolean hasTag(String tag) {
        boolean result = false;
        LinkedList<ExportListener> listeners = ExportState.pendingListeners;

        for(int i = 0; i < listeners.size(); ++i) {
            if (tag.equals(listeners.get(i).tag)) {
                result = true;
            }
        }

        return result;
    }

    public static void removeByTag(String tag) {
        synchronized(ExportState.pendingListeners) {
            try {
                // size() is re-read on each pass because removal shrinks the list, and i-- after a
                // removal re-checks the slot the next entry moved into. Null entries are dropped
                // as well.
                for(int i = 0; i < size(); ++i) {
                    LinkedList<ExportListener> listeners = ExportState.pendingListeners;
                    if (listeners.size() == 0) {
                        return;
                    }

                    ExportListener listener = listeners.get(i);
                    if (listener == null || tag.equals(listener.tag)) {
                        listeners.remove(i--);
                    }
                }

                // The current request id is cleared when it matches this tag, unless it is _V,
                // which is kept.
                if (isCurrentTag(tag) && !isFlagged()) {
                    NetQueueExecutor.currentRequestId = null;
                }
            } catch (Exception e) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUNetworkQueue_Controller", "Error while removing Object from Q: size:" + ExportState.pendingListeners.size() + " tag:" + tag, e);
            }

        }
    }

    public static boolean enqueue(Runnable command, String tag) {
        synchronized(ExportState.pendingListeners) {
            boolean insertOk = false;
            // after five rejected attempts the queue is reset
            if (failureCount >= 5) {
                NetQueueExecutor.currentRequestId = null;
                clear();
            }

            if (isCurrentTag(tag)) {
                ++failureCount;
            } else if (!hasTag(tag)) {
                failureCount = 0;
                insertOk = true;
            } else if (!isFlagged()) {
                ++failureCount;
            }

            if (!insertOk) {
                return false;
            } else {
                synchronized(ExportState.pendingListeners) {
                    ExportState.pendingListeners.add(new ExportListener(command, tag));
                    if (ExportState.canExport.get()) {
                        NetQueueExecutor.startWorker();
                    }
                }

                return true;
            }
        }
    }

    public static boolean enqueueFirst(Runnable command, String tag) {
        synchronized(ExportState.pendingListeners) {
            // Refused only for the running tag; otherwise queued entries with this tag are
            // removed, so only the new one remains, at the head.
            if (isCurrentTag(tag)) {
                return false;
            } else {
                removeByTag(tag);
                synchronized(ExportState.pendingListeners) {
                    ExportState.pendingListeners.push(new ExportListener(command, tag));
                    if (ExportState.canExport.get()) {
                        NetQueueExecutor.startWorker();
                    }

                    return true;
                }
            }
        }
    }

    public static ExportListener dequeue() {
        ExportListener o = null;

        try {
            synchronized(ExportState.pendingListeners) {
                // Returns null when the queue is empty or exporting is off, and the entries stay
                // in place.
                if (!ExportState.pendingListeners.isEmpty() && ExportState.canExport.get()) {
                    o = ExportState.pendingListeners.pop();
                }
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUNetworkQueue", "Error retrieve first element from queue:", e);
        }

        return o;
    }

    public static void clear() {
        synchronized(ExportState.pendingListeners) {
            synchronized(ExportState.pendingListeners) {
                ExportState.pendingListeners.clear();
            }

        }
    }

    public static int size() {
        return ExportState.pendingListeners.size();
    }

    /**
     * True only when the running request id is exactly _V.
     */
    public static boolean isFlagged() {
        String currentRequestId = NetQueueExecutor.currentRequestId;
        return currentRequestId != null && currentRequestId.equals("_V");
    }
}
