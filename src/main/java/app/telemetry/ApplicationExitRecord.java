/*
 * Turns one platform ApplicationExitInfo record into plain public fields and renders them as a
 * JSON string. The constructor copies each value once, and getReasonName and toString read only
 * those copied fields, never the source record. Fields start at the sentinel -16384, which stays
 * in place where the source gives nothing usable. The trace uses a second sentinel, -32768, when
 * its stream fails to read.
 */
package app.telemetry;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;

import android.annotation.SuppressLint;
import android.app.ApplicationExitInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import com.tutelatechnologies.sdk.framework.LogLevel;

    /**
     * Holds a detached copy of one process exit; every field is public and mutable, so callers may
     * overwrite values after construction.
     */
    public class ApplicationExitRecord {
        /**
         * description and pssKb keep -16384 when the source has no description or a non-positive
         * PSS, and trace keeps it when no trace stream exists.
         */
        public String description = "-16384";
        public int importance = -16384;
        public int packageUid = -16384;
        public String processName = "-16384";
        public long pssKb = -16384;
        public int reason = -16384;
        public long timestamp = -16384;
        public String trace = "-16384";

        /**
         * Copies fields in declaration order. The description is taken only when non-null and PSS
         * only when above zero, e.g. getPss() returning 0 leaves pssKb at -16384.
         */
        @SuppressLint("WrongConstant")
        public ApplicationExitRecord(ApplicationExitInfo info) {
            if (info.getDescription() != null) {
                this.description = info.getDescription();
            }
            this.importance = info.getImportance();
            this.packageUid = info.getPackageUid();
            this.processName = info.getProcessName();
            if (info.getPss() > 0L) {
                this.pssKb = info.getPss();
            }
            this.reason = info.getReason();
            this.timestamp = info.getTimestamp();
            // The outer try catches IOException from opening, reading or closing the stream;
            // try-with-resources closes the stream even when readLine throws.
            try {
                try (InputStream traceInputStream = info.getTraceInputStream()) {
                    if (traceInputStream != null) {
                        // Decodes with the platform default charset; readLine strips line
                        // terminators, so a three-line trace "a", "b", "c" is stored as "abc".
                        BufferedReader reader = new BufferedReader(new InputStreamReader(traceInputStream));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        this.trace = sb.toString();
                    }
                }
            } catch (IOException e) {
                // -32768 marks a failed read, distinct from -16384, which means no trace stream
                // was offered; any text gathered before the failure is discarded because trace is
                // assigned only after the loop ends.
                this.trace = "-32768";
                LogRegistry.dispatch(LogLevel.WARNING.level,
                        "TUApplicationExitInfo",
                        "IOException reading trace stream: " + e.getMessage(), e);
            }
        }

        /**
         * Maps the stored reason code to its ApplicationExitInfo constant name; a code not listed
         * falls through to its decimal form, e.g. a reason of 99 gives "99".
         */
        public String getReasonName() {
            switch (reason) {
                case ApplicationExitInfo.REASON_ANR:
                    return "REASON_ANR";
                case ApplicationExitInfo.REASON_CRASH:
                    return "REASON_CRASH";
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return "REASON_CRASH_NATIVE";
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                    return "REASON_DEPENDENCY_DIED";
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return "REASON_EXCESSIVE_RESOURCE_USAGE";
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return "REASON_EXIT_SELF";
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    return "REASON_INITIALIZATION_FAILURE";
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    return "REASON_LOW_MEMORY";
                case ApplicationExitInfo.REASON_OTHER:
                    return "REASON_OTHER";
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                    return "REASON_PERMISSION_CHANGE";
                case ApplicationExitInfo.REASON_SIGNALED:
                    return "REASON_SIGNALED";
                case ApplicationExitInfo.REASON_UNKNOWN:
                    return "REASON_UNKNOWN";
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                    return "REASON_USER_REQUESTED";
                case ApplicationExitInfo.REASON_USER_STOPPED:
                    return "REASON_USER_STOPPED";
                default:
                    return String.valueOf(reason);
            }
        }

        @Override
        public String toString() {
            // Builds a fresh JSONObject on every call, so repeated calls reflect any later changes
            // to the public fields.
            JSONObject json = new JSONObject();
            try {
                json.put("description", description);
                String importanceName;
                // The pre-26 and pre-28 legacy values share the names of their current
                // counterparts, so either value of a pair prints the same name, and any other
                // number prints as digits.
                switch (importance) {
                    case IMPORTANCE_CACHED:
                        importanceName = "IMPORTANCE_CACHED";
                        break;
                    case IMPORTANCE_CANT_SAVE_STATE:
                        importanceName = "IMPORTANCE_CANT_SAVE_STATE";
                        break;
                    case IMPORTANCE_EMPTY:
                        importanceName = "IMPORTANCE_EMPTY";
                        break;
                    case IMPORTANCE_FOREGROUND:
                        importanceName = "IMPORTANCE_FOREGROUND";
                        break;
                    case IMPORTANCE_FOREGROUND_SERVICE:
                        importanceName = "IMPORTANCE_FOREGROUND_SERVICE";
                        break;
                    case IMPORTANCE_GONE:
                        importanceName = "IMPORTANCE_GONE";
                        break;
                    case IMPORTANCE_PERCEPTIBLE:
                    case IMPORTANCE_PERCEPTIBLE_PRE_26:
                        importanceName = "IMPORTANCE_PERCEPTIBLE";
                        break;
                    case IMPORTANCE_SERVICE:
                        importanceName = "IMPORTANCE_SERVICE";
                        break;
                    case IMPORTANCE_TOP_SLEEPING:
                    case IMPORTANCE_TOP_SLEEPING_PRE_28:
                        importanceName = "IMPORTANCE_TOP_SLEEPING";
                        break;
                    case IMPORTANCE_VISIBLE:
                        importanceName = "IMPORTANCE_VISIBLE";
                        break;
                    default:
                        importanceName = String.valueOf(importance);
                }
                json.put("importance", importanceName);
                json.put("packageUid", packageUid);
                json.put("processName", processName);
                // The JSON key is pss while the field is pssKb; readers of the output see only
                // pss.
                json.put("pss", pssKb);
                json.put("reason", getReasonName());
                json.put("timestamp", timestamp);
                json.put("trace", trace);
            } catch (JSONException e) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUApplicationExitInfo", "Failed to serialize: " + e.getMessage(), e);
            }
            return json.toString();
        }

    }
