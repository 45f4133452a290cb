/*
 * Converts a JSON array of server objects into QtServer instances. Missing string fields become
 * null and missing coordinates become -32768. Any exception, including a null array, stops the
 * loop and is logged, and the servers collected so far are returned.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses QT server definitions from a JSON array.
 */
public class QtServerParser {
    /**
     * Example: [{"server":"a"}, 5, {"server":"b"}] returns only the first server, because
     * getJSONObject throws on 5 and the loop ends there.
     */
    public static ArrayList<QtServer> parseQtServers(JSONArray allQTServers) {
        ArrayList<QtServer> returnQTServers = new ArrayList<>();
        try {
            for (int i = 0; i < allQTServers.length(); i++) {
                JSONObject tempServerEntry = allQTServers.getJSONObject(i);
                if (null != tempServerEntry) {
                    QtServer server = new QtServer();
                    if (tempServerEntry.has("server")) {
                        // has() only tests that the key exists, so a present key whose value
                        // cannot be read as required throws and ends the whole parse.
                        server.server = tempServerEntry.getString("server");
                    } else {
                        server.server = null;
                    }
                    if (tempServerEntry.has("downloadThroughput")) {
                        server.downloadThroughput = tempServerEntry.getString("downloadThroughput");
                    } else {
                        server.downloadThroughput = null;
                    }
                    if (tempServerEntry.has("uploadThroughput")) {
                        server.uploadThroughput = tempServerEntry.getString("uploadThroughput");
                    } else {
                        server.uploadThroughput = null;
                    }
                    if (tempServerEntry.has("latitude")) {
                        // getDouble throws on a value that cannot be read as a number, with the
                        // same effect of stopping the parse.
                        server.latitude = tempServerEntry.getDouble("latitude");
                    } else {
                        server.latitude = -32768;
                    }
                    if (tempServerEntry.has("longitude")) {
                        server.longitude = tempServerEntry.getDouble("longitude");
                    } else {
                        server.longitude = -32768;
                    }
                    // Entries are added in array order, after all five fields have been read.
                    returnQTServers.add(server);
                }
            }
        } catch (Exception e) {
            LogLevel warningLevel = LogLevel.WARNING;
            LogRegistry.dispatch(warningLevel.level, "TTQoSQT",
                    " JSONException getting QT server array: " + e.getLocalizedMessage(), e);
        }
        return returnQTServers;
    }

    public static class QtServer {
        public String server;
        public String downloadThroughput;
        public String uploadThroughput;
        public double latitude;
        public double longitude;

        /**
         * Uses the same -32768 default that the parser assigns when a coordinate is missing.
         */
        public QtServer() {
            longitude = latitude = -32768;
        }

        /**
         * Builds JSON-like text by concatenation without escaping. A null string field prints as
         * "null" inside quotes, and coordinates print unquoted.
         */
        @Override
        public String toString() {
            return "{" + "\"server\": \"" + server + "\","
                    + "\"downloadThroughput\": \"" + downloadThroughput + "\","
                    + "\"uploadThroughput\": \"" + uploadThroughput + "\","
                    + "\"longitude\": " + longitude + ","
                    + "\"latitude\": " + latitude + "}";
        }
    }
}
