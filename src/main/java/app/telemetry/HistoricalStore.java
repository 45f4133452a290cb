/*
 * Keeps per-radio throughput history in two SharedPreferences files, both keyed by the radio key
 * from normalizeRadioType. One file holds each day's transferred bytes as JSON objects with
 * dateInSecs and transBytes, which are loaded into maps keyed by the day's start in milliseconds.
 * The other holds JSON arrays of HistoricalRecord fields. addRecord purges both files, adds the
 * new bytes to today's total, and appends a record carrying the running byte sum and active-day
 * count before committing both. loadTpRecords reads back the last records, rounded to the helper's
 * steps.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.NetworkType;

public class HistoricalStore {

    /**
     * Used only as the tag for log messages.
     */
    private static final String OWN_CLASS_NAME = "TTQOSThrottlingDetectionSummary";
    private static final String BYTES_PREFS_NAME = "com.Tutela.NAT.BytesHistoricals";
    private static final String TP_PREFS_NAME = "com.Tutela.NAT.TPHistoricals";
    private static final long MS_IN_DAY = 86400000L;

    /**
     * A null string gives an empty list; malformed JSON or any missing field throws JSONException,
     * so one bad entry fails the whole parse.
     */
    public static List<HistoricalRecord> parseRecords(String jsonString) throws JSONException {
        List<HistoricalRecord> dltps = new ArrayList<>();
        if (jsonString == null) {
            return dltps;
        }
        JSONArray jsonArray = new JSONArray(jsonString);
        for (int jsonIdx = 0; jsonIdx < jsonArray.length(); jsonIdx++) {
            JSONObject entry = jsonArray.getJSONObject(jsonIdx);
            dltps.add(new HistoricalRecord(
                    entry.getLong("timeStamp"),
                    entry.getDouble("dltp"),
                    entry.getLong("transBytesSum"),
                    entry.getInt("numOfActiveDays"),
                    entry.getInt("dltpStatus")));
        }
        return dltps;
    }

    /**
     * Changes and returns the same record object. dltp is rounded to the nearest multiple of
     * dltpStep: 37.6 with a step of 5 gives round(7.52) = 8, so 40. The byte sum and the timestamp
     * go through roundToMultiple, and a step of 0 leaves a value as it is.
     */
    public static HistoricalRecord roundRecord(final HistoricalRecord record) {
        double dltp = record.dltp;
        long dltpStep = SdkState.getHelper().dltpStep;
        if (dltpStep != 0) {
            dltp = Math.round(dltp / dltpStep) * dltpStep;
        }
        record.dltp = dltp;
        record.transBytesSum = roundToMultiple(record.transBytesSum, SdkState.getHelper().transBytesStep);
        record.timeStamp = roundToMultiple(record.timeStamp, SdkState.getHelper().timeStampStep);
        return record;
    }

    // LTE while connected is kept under its own key.
    public static int normalizeRadioType(final int type, final int state) {
        // Every other type comes back unchanged, whatever its state.
        if (type == NetworkType.LTE.getId() && state == NrState.CONNECTED.getCode()) {
            return 199;
        } else {
            return type;
        }
    }

    /**
     * Rounds half up to the nearest multiple through double division: 1234 with 100 gives
     * round(12.34) = 12, so 1200. A multiple of 0 returns the value unchanged.
     */
    public static long roundToMultiple(long value, long multiple) {
        if (multiple == 0) {
            return value;
        }
        return Math.round(Double.valueOf(value) / multiple) * multiple;
    }

    /**
     * Stored seconds become millisecond keys, so 1000 becomes 1000000; if a date repeats, the
     * later entry's bytes win.
     */
    public static Map<Long, Long> parseBytesMap(JSONArray jsonArray) throws JSONException {
        Map<Long, Long> dltpBytesMap = new HashMap<>();
        for (int jsonIdx = 0; jsonIdx < jsonArray.length(); jsonIdx++) {
            JSONObject entry = (JSONObject) jsonArray.get(jsonIdx);
            Long dateSeconds = entry.getLong("dateInSecs");
            Long dateMs = dateSeconds * 1000L;
            Long transBytes = entry.getLong("transBytes");
            dltpBytesMap.put(dateMs, transBytes);
        }
        return dltpBytesMap;
    }

    /**
     * Inverse of parseBytesMap: keys go back to whole seconds, any sub-second part is dropped by
     * integer division, and a null map gives an empty array.
     */
    public static JSONArray bytesMapToJson(Map<Long, Long> bytesMap) throws JSONException {
        JSONArray result = new JSONArray();
        if (bytesMap == null) {
            return result;
        }
        for (Map.Entry<Long, Long> entry : bytesMap.entrySet()) {
            JSONObject bytesJson = new JSONObject();
            bytesJson.put("dateInSecs", entry.getKey() / 1000L);
            bytesJson.put("transBytes", entry.getValue());
            result.put(bytesJson);
        }
        return result;
    }

    /**
     * Each inner map is copied, and dates before the cutoff are removed from the copy while the
     * original is iterated, so the map being iterated is never modified. The copy then replaces
     * the original under the same key, which is not a structural change to the outer map. A null
     * inner map stays null and is saved as an empty array.
     */
    public static void pruneAndSaveBytes(long cutoff, Map<Integer, Map<Long, Long>> mobileBytesMap) {
        for (Integer key : mobileBytesMap.keySet()) {
            Map<Long, Long> map = null;
            if (mobileBytesMap.get(key) != null) {
                map = new HashMap<>(mobileBytesMap.get(key));
                for (Long dateInMs : mobileBytesMap.get(key).keySet()) {
                    if (dateInMs < cutoff) {
                        map.remove(dateInMs);
                    }
                }
            }
            mobileBytesMap.put(key, map);
        }
        Context context = SdkState.context;
        // Without a context the pruned maps stay in memory only and nothing is written.
        if (context != null) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(BYTES_PREFS_NAME, Context.MODE_PRIVATE).edit();
                for (Integer key : mobileBytesMap.keySet()) {
                    JSONArray mapJson = bytesMapToJson(mobileBytesMap.get(key));
                    editor.putString(String.valueOf(key), mapJson.toString());
                }
                // commit, unlike apply, writes synchronously before it returns.
                editor.commit();
            } catch (JSONException e) {
                ErrorReporter.logWarning(OWN_CLASS_NAME, "Error in setBytesHistoricalsStringPreference: "
                        + e.getMessage());
            } catch (Exception e) {
                ErrorReporter.logException(e, new StringBuilder("Error in setBytesHistoricalsStringPreference: "),
                        OWN_CLASS_NAME);
            }
        }
    }

    /**
     * Returns null only when there is no context, the read fails or the stored JSON is invalid. A
     * key never written reads as "[]" and gives an empty map, so addRecord can start a new
     * history.
     */
    public static Map<Long, Long> loadBytesMap(int network) {
        Map<Long, Long> dltpBytesMap = null;
        try {
            String preference = readBytesString(SdkState.context, network);
            if (preference == null) {
                return null;
            }
            JSONArray jsonArray = new JSONArray(preference);
            dltpBytesMap = parseBytesMap(jsonArray);
        } catch (JSONException e) {
            ErrorReporter.logWarning(OWN_CLASS_NAME, "Error in loadTransceivedBytesData: " + e.getMessage());
        } catch (Exception e) {
            ErrorReporter.logException(e, new StringBuilder("Error in loadTransceivedBytesData: "), OWN_CLASS_NAME);
        }
        return dltpBytesMap;
    }

    /**
     * Rounds the records in place through roundRecord and returns null when nothing is stored. A
     * single record is returned even when maxRecords is 0. Otherwise only the last maxRecords are
     * kept: 12 stored with maxRecords 5 gives start 7 and indices 7 to 11. An exception partway
     * through returns the records rounded so far.
     */
    public static List<HistoricalRecord> loadTpRecords(int type, int state) {
        List<HistoricalRecord> filteredList = null;
        try {
            List<HistoricalRecord> sourceList;
            int bwSource = normalizeRadioType(type, state);
            sourceList = readTpRecords(SdkState.context, bwSource);
            if (sourceList == null || sourceList.size() <= 0) {
                return null;
            }
            filteredList = new ArrayList<>();
            int maxTP = SdkState.getHelper().maxRecords;
            if (sourceList.size() == 1) {
                HistoricalRecord tpRecord = sourceList.get(0);
                filteredList.add(roundRecord(tpRecord));
                return filteredList;
            } else {
                int start = 0;
                if (sourceList.size() > maxTP) {
                    start = sourceList.size() - maxTP;
                }
                for (int i = start; i < sourceList.size(); i++) {
                    HistoricalRecord hr = sourceList.get(i);
                    filteredList.add(roundRecord(hr));
                }
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, new StringBuilder("Error fetching TP historical records for Qos "),
                    OWN_CLASS_NAME);
        }
        return filteredList;
    }

    /**
     * Caps each list at three times maxRecords and drops old records, then writes every key
     * through one editor with a single commit. A key whose conversion fails is not put again, so
     * it keeps its stored value.
     */
    public static void pruneAndSaveTp(long cutoff, Map<Integer, List<HistoricalRecord>> estimationMap) {
        int historyPoints = SdkState.getHelper().maxRecords * 3;
        for (Integer key : estimationMap.keySet()) {
            if (estimationMap.get(key) != null) {
                List<HistoricalRecord> recordsList = estimationMap.get(key);
                if (recordsList != null) {
                    // Keep the newest records and drop the oldest ones that fall before the cutoff.
                    Collections.reverse(recordsList);
                    // After the reverse the newest come first, so this keeps the first
                    // historyPoints entries: 20 records with maxRecords 5 keep the newest 15. The
                    // result is a view backed by the reversed list.
                    recordsList = (recordsList.size() > historyPoints) ? recordsList.subList(0, historyPoints) : recordsList;
                    // Walks from the oldest end, turning each timestamp from seconds into
                    // milliseconds and truncating it to its day. Removal stops at the first record
                    // whose day is at or after the cutoff, so an old record that sits behind a
                    // newer one is kept.
                    for (int i = recordsList.size() - 1;
                         i >= 0 && a1_2.truncateToDay(recordsList.get(i).timeStamp * 1000L) < cutoff;
                         i--) {
                        recordsList.remove(i);
                    }
                    // Restores oldest-first order before the list goes back into the map.
                    Collections.reverse(recordsList);
                    estimationMap.put(key, recordsList);
                }
            }
        }
        SharedPreferences prefs = SdkState.context.getSharedPreferences(TP_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Integer key : estimationMap.keySet()) {
            try {
                JSONArray tpArray = recordsToJson(estimationMap.get(key));
                editor.putString(String.valueOf(key), tpArray.toString());
            } catch (JSONException e) {
                ErrorReporter.logWarning(OWN_CLASS_NAME,
                        "Error in setTPHistoricalStringPreference: " + e.getMessage());
            } catch (Exception e) {
                ErrorReporter.logException(
                        e,
                        new StringBuilder("Error in setTPHistoricalStringPreference: "),
                        OWN_CLASS_NAME);
            }
        }
        editor.commit();
    }

    /**
     * A key never written reads as "[]"; null comes back only for a null context or a failed read.
     */
    public static String readBytesString(Context ctx, int key) {
        if (ctx == null) {
            return null;
        }
        String preference = null;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(BYTES_PREFS_NAME, Context.MODE_PRIVATE);
            preference = prefs.getString(
                    String.valueOf(key),
                    "[]");
        } catch (Exception e) {
            ErrorReporter.logWarning(OWN_CLASS_NAME, "Error getting the " + key + " preference.");
        }
        return preference;
    }

    /**
     * Reads like readBytesString but from the throughput file, then parses; a parse failure is
     * logged and gives null, the same as a missing context.
     */
    public static List<HistoricalRecord> readTpRecords(Context ctx, int key) {
        String preference = null;
        if (ctx != null) {
            try {
                SharedPreferences prefs = ctx.getSharedPreferences(TP_PREFS_NAME, Context.MODE_PRIVATE);
                preference = prefs.getString(String.valueOf(key), "[]");
            } catch (Exception e) {
                ErrorReporter.logWarning(OWN_CLASS_NAME, "Error getting the " + key + " preference. ");
            }
        }
        if (preference == null) {
            return null;
        }
        List<HistoricalRecord> records = null;
        try {
            records = parseRecords(preference);
        } catch (JSONException e) {
            ErrorReporter.logWarning(OWN_CLASS_NAME, "Error in getHistoricalTPData: " + e.getMessage());
        } catch (Exception e) {
            ErrorReporter.logException(e, new StringBuilder("Error in getHistoricalTPData: "), OWN_CLASS_NAME);
        }
        return records;
    }

    /**
     * Writes the same field names that parseRecords reads, so the two round-trip.
     */
    public static JSONArray recordsToJson(List<HistoricalRecord> records) throws JSONException {
        JSONArray array = new JSONArray();
        for (HistoricalRecord record : records) {
            JSONObject obj = new JSONObject();
            obj.put("timeStamp", record.timeStamp);
            obj.put("dltp", record.dltp);
            obj.put("transBytesSum", record.transBytesSum);
            obj.put("numOfActiveDays", record.numOfActiveDays);
            obj.put("dltpStatus", record.dltpStatus);
            array.put(obj);
        }
        return array;
    }

    /**
     * Adds a throughput result under the radio key, after old entries are purged: the bytes join
     * today's total, and a record holds the download rate with the byte sum and active days of the
     * kept history.
     */
    public static void addRecord(int type, int state, double dltp, long bytes, int status) {
        try {
            purgeOldHistoricals();
            int key = normalizeRadioType(type, state);
            Map<Long, Long> bytesMap = loadBytesMap(key);
            List<HistoricalRecord> records = readTpRecords(SdkState.context, key);
            // Null here means no context or an unreadable store, and then nothing is written.
            if (bytesMap == null || records == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // The day key is today's start in milliseconds. With yesterday at 500 bytes and today
            // at 200, adding 300 makes today 500, the sum 1000 and the active-day count 2, which
            // is the number of day keys left after the purge.
            long day = a1_2.truncateToDay(now);
            Long dayBytes = bytesMap.get(day);
            bytesMap.put(day, (dayBytes == null ? 0L : dayBytes) + bytes);
            long sum = 0;
            for (Long dayTotal : bytesMap.values()) {
                sum += dayTotal;
            }
            // The timestamp is stored in seconds, the unit pruneAndSaveTp multiplies back by 1000.
            records.add(new HistoricalRecord(now / 1000L, dltp, sum, bytesMap.size(), status));
            SdkState.context.getSharedPreferences(BYTES_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(String.valueOf(key), bytesMapToJson(bytesMap).toString()).commit();
            SdkState.context.getSharedPreferences(TP_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(String.valueOf(key), recordsToJson(records).toString()).commit();
        } catch (Exception e) {
            ErrorReporter.logException(e, new StringBuilder("Error adding historical record "), OWN_CLASS_NAME);
        }
    }

    /**
     * Keeps historyDays plus half again, and the compound assignment truncates the fraction: 30
     * gives 45, and 7 gives 10 because 7 + 3.5 is cut to 10. The limit is that many days before
     * today's start, and both stores are loaded, pruned and saved against it. Any failure, such as
     * a null context, is logged.
     */
    public static void purgeOldHistoricals() {
        try {
            int daysVal = SdkState.getHelper().historyDays;
            daysVal += daysVal * 0.5;
            long now = System.currentTimeMillis();
            long historyLimit = a1_2.truncateToDay(now) - (daysVal * MS_IN_DAY);

            Map<Integer, Map<Long, Long>> mobileBytesMap = loadAllBytesMaps();
            pruneAndSaveBytes(historyLimit, mobileBytesMap);

            Map<Integer, List<HistoricalRecord>> estimationMap = loadAllTpRecords();
            pruneAndSaveTp(historyLimit, estimationMap);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, new StringBuilder("Error purging old historicals "), OWN_CLASS_NAME);
        }
    }

    /**
     * Every stored key must parse as an integer, and a null value reads as an empty array. The try
     * wraps the whole loop, so an error in one entry ends the loop and the map holds only the
     * entries read before it.
     */
    public static Map<Integer, Map<Long, Long>> loadAllBytesMaps() {
        Map<String, ?> preference = SdkState.context
                .getSharedPreferences(BYTES_PREFS_NAME, Context.MODE_PRIVATE)
                .getAll();
        Map<Integer, Map<Long, Long>> mobileBytesMap = new HashMap<>();
        try {
            for (Map.Entry<String, ?> entry : preference.entrySet()) {
                int key = Integer.parseInt(entry.getKey());
                String data = "[]";
                if (entry.getValue() != null) {
                    data = (String) entry.getValue();
                }
                JSONArray jsonArray = new JSONArray(data);
                Map<Long, Long> dltpBytesMap = parseBytesMap(jsonArray);
                mobileBytesMap.put(key, dltpBytesMap);
            }
        } catch (JSONException e) {
            ErrorReporter.logWarning(OWN_CLASS_NAME, "Error in loadTransceivedBytesData: " + e.getMessage());
        } catch (Exception e) {
            ErrorReporter.logException(e, new StringBuilder("Error in loadTransceivedBytesData: "), OWN_CLASS_NAME);
        }
        return mobileBytesMap;
    }

    /**
     * Each entry here has its own try, so an entry that fails to parse is stored as an empty list
     * and the loop goes on.
     */
    public static Map<Integer, List<HistoricalRecord>> loadAllTpRecords() {
        final Map<String, ?> map;

        Map<Integer, List<HistoricalRecord>> estimationMap = new HashMap<>();
        map = SdkState.context.getSharedPreferences(TP_PREFS_NAME, Context.MODE_PRIVATE).getAll();

        for (Map.Entry<String, ?> key : map.entrySet()) {
            List<HistoricalRecord> recordList = new ArrayList<>();
            try {
                if (key.getValue() != null) {
                    recordList = parseRecords(String.valueOf(key.getValue()));
                }
            } catch (JSONException e) {
                ErrorReporter.logWarning(OWN_CLASS_NAME, "Error in getHistoricalTPData: " + e.getMessage());
            } catch (Exception e) {
                ErrorReporter.logException(e, new StringBuilder("Error in getHistoricalTPData: "), OWN_CLASS_NAME);
            }
            estimationMap.put(Integer.parseInt(key.getKey()), recordList);
        }
        return estimationMap;
    }
}
