/*
 * Reads typed settings out of one JSON string held in a preference store, parsing that string
 * again on every lookup instead of caching it. getInstance creates one shared instance on first
 * use and hands it back afterward. The typed getters share one pattern: when the string is empty,
 * the key is absent or parsing fails, each logs any failure and returns a fixed sentinel rather
 * than throwing. getForegroundInt checks a nested override object before the top-level key. The
 * URL getters and getLocationFilter substitute built-in defaults when a setting is missing.
 */
package app.telemetry;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles the DSC configuration.
 */
public class DscConfiguration {

    /**
     * the location filter for collection.
     */
    public static ArrayList<Double[]> locationFilterCollection =
            new ArrayList<>();

    /**
     * locationFilterUpload.
     */
    public static ArrayList<Double[]> locationFilterUpload =
            new ArrayList<>();

    /**
     * cacheTimeMins.
     */
    public static final long cacheTimeMins = 1440;

    /**
     * instance.
     */
    public static DscConfiguration instance = null;

    /**
     * configStore.
     */
    public final ConfigStore configStore;

    /**
     * DscConfiguration.
     *
     * @param context Context.
     */
    public DscConfiguration(Context context) {
        // Every getter casts configStore to PrefsConfigStore to reach its preferences, outside any
        // try block, so a store of another ConfigStore type here would make each lookup throw
        // ClassCastException.
        this.configStore = new PrefsConfigStore(context);
    }

    /**
     * getInstance.
     *
     * @param context Context.
     * @return DscConfiguration.
     */
    public static DscConfiguration getInstance(Context context) {
        // Later calls return the object built on the first call, and the context they pass is not
        // used.
        if (instance == null) {
            instance = new DscConfiguration(context);
        }
        return instance;
    }

    /**
     * getString.
     *
     * @param key String
     * @return String.
     */
    public final String getString(String key) {
        String output = "";
        // Nothing is cached: the whole stored text is fetched and parsed on each call.
        String configuration = ((PrefsConfigStore) configStore).preferences.getString("tut", "");
        // A missing or empty stored string skips parsing and returns "", which a caller cannot
        // tell apart from a key whose value is an empty string.
        if ((configuration != null) && (!configuration.isEmpty())) {
            try {
                JSONObject objectConfiguration = new JSONObject(configuration);

                // The has check keeps an absent key out of the catch, so only malformed JSON or a
                // failed value read lands there.
                if (objectConfiguration.has(key))
                    output = objectConfiguration.getString(key);
            } catch (Exception ex) {
                // The failure is logged and swallowed; output still holds its starting value
                // because the assignment never completed.
                LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.level,
                        "TUDSCConfiguration",
                        "Problem pulling latest configuration " +
                                "string out of raw configuration, " +
                                "likely caused by no input for this field in the DSC.",
                        ex);
            }
        }
        return output;
    }

    /**
     * getLong.
     *
     * @param key String
     * @return long.
     */
    public final long getLong(String key) {
        // Long.MIN_VALUE means no value, so a stored setting equal to it looks the same as a
        // missing one.
        long output = Long.MIN_VALUE;
        String configuration = ((PrefsConfigStore) configStore).preferences.getString("tut", "");
        if ((configuration != null) && (!configuration.isEmpty())) {
            try {
                JSONObject objectConfiguration = new JSONObject(configuration);
                if (objectConfiguration.has(key))
                    output = objectConfiguration.getLong(key);
            } catch (Exception ex) {
                LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.level,
                        "TUDSCConfiguration",
                        "Problem pulling latest configuration long out of raw configuration",
                        ex);
            }
        }
        return output;
    }

    /**
     * getInt.
     *
     * @param key String
     * @return int.
     */
    public final int getInt(String key) {
        // Integer.MIN_VALUE plays the same no-value role as in getLong.
        int output = Integer.MIN_VALUE;
        String configuration = ((PrefsConfigStore) configStore).preferences.getString("tut", "");
        if ((configuration != null) && (!configuration.isEmpty())) {
            try {
                JSONObject objectConfiguration = new JSONObject(configuration);
                if (objectConfiguration.has(key))
                    output = objectConfiguration.getInt(key);
            } catch (Exception ex) {
                LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.level,
                        "TUDSCConfiguration",
                        "Problem pulling latest configuration int out of raw configuration",
                        ex);
            }
        }
        return output;
    }

    /**
     * getBoolean.
     *
     * @param key String
     * @return Boolean.
     */
    public final Boolean getBoolean(String key) {
        // The result is a boxed Boolean that starts as null, so a caller unboxing it into a
        // boolean without a null check throws NullPointerException when the key is absent.
        Boolean output = null;
        String configuration = ((PrefsConfigStore) configStore).preferences.getString("tut", "");
        if ((configuration != null) && (!configuration.isEmpty())) {
            try {
                JSONObject objectConfiguration = new JSONObject(configuration);
                if (objectConfiguration.has(key))
                    output = objectConfiguration.getBoolean(key);
            } catch (Exception ex) {
                LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.level,
                        "TUDSCConfiguration",
                        "Problem pulling latest configuration boolean out of raw " +
                                "configuration",
                        ex);
            }
        }
        return output;
    }

    /**
     * getForegroundInt.
     *
     * @param key String
     * @return int.
     */
    public final int getForegroundInt(String key) {
        int output = Integer.MIN_VALUE;
        String configuration = ((PrefsConfigStore) configStore).preferences.getString("tut", "");
        if ((configuration != null) && (!configuration.isEmpty())) {
            try {
                JSONObject objectConfiguration = new JSONObject(configuration);
                // For stored text {"a":5,"foregroundOverrides":{"a":9}}, key "a" yields 9; without
                // the override entry it yields 5 through getInt.
                if (objectConfiguration.has("foregroundOverrides")) {
                    JSONObject objectFgConfiguration =
                            new JSONObject(objectConfiguration.getString("foregroundOverrides"));
                    if (objectFgConfiguration.has(key)) {
                        output = objectFgConfiguration.getInt(key);
                    } else {
                        // getInt fetches and parses the stored text again, so a key missing from
                        // the overrides costs a second full parse.
                        output = getInt(key);
                    }
                } else {
                    output = getInt(key);
                }
            } catch (Exception ex) {
                // If the override entry can't be read or parsed, control lands here before any
                // fallback, so the result is Integer.MIN_VALUE even when the top-level key holds a
                // value.
                LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.level,
                        "TUDSCConfiguration",
                        "Problem pulling latest FG configuration int out of raw " +
                                "configuration",
                        ex);
            }
        }
        return output;
    }

    /**
     * getDeploymentCheckUrl.
     *
     * @return String
     */
    public String getDeploymentCheckUrl() {
        final String tutDeploymentCheckUrl =
                "tutDeploymentCheckUrl";
        String url = getString(tutDeploymentCheckUrl);
        // getString returns "" for a missing key, so the empty check is what selects the built-in
        // default.
        if ((url == null) || (url.isEmpty())) {
            url =
                    "https://sdk-config.example/tokenCheck.php";
        }
        return url;
    }

    /**
     * getRegistrationUrl.
     *
     * @return String
     */
    public String getRegistrationUrl() {
        final String tutRegistrationUrl =
                "tutRegistrationUrl";
        // Same fallback rule as getDeploymentCheckUrl: an absent or empty setting gives the
        // built-in default.
        String url = getString(tutRegistrationUrl);
        if ((url == null) || (url.isEmpty())) {
            url = "https://sdk-config.example/register.php";
        }
        return url;
    }

    /**
     * getConfigurationUrl.
     *
     * @return String
     */
    public String getConfigurationUrl() {
        // An absent or empty setting gives the built-in default here too.
        String url = getString("tutConfigurationUrl");
        if ((url == null) || (url.isEmpty())) {
            url = "https://config.example/sdkconfig/configlookup";
        }
        return url;
    }

    /**
     * getLocationFilter.
     *
     * @return ArrayList.
     */
    public ArrayList<Double[]> getLocationFilter() {
        // filter starts as the shared static list itself, not a copy, so a caller that changes a
        // returned default changes it for every later call.
        ArrayList<Double[]> filter = locationFilterCollection;
        try {
            final String tutEnableCollectionLocationFilter =
                    "tutEnableCollectionLocationFilter";
            String locationString = getString(tutEnableCollectionLocationFilter);
            if ((locationString == null) || (locationString.equals(""))) {
                return filter;
            }
            // Text that isn't a JSON array throws here, and the catch leaves the default in place.
            JSONArray locationFilter =
                    new JSONArray(locationString);
            // isNull(0) is true both when the first element is JSON null and when the array is
            // empty, since index 0 is then absent.
            if (locationFilter.isNull(0)) {
                return filter;
            }
            if (locationFilter.length() == 0) {
                return filter;
            }
            // The default is replaced only if a1_2.parseLocationFilters returns without throwing.
            filter = com.tutelatechnologies.sdk.framework.a1_2.parseLocationFilters(locationFilter);
        } catch (Exception ex) {
            // Any failure, including one inside parseLocationFilters, is logged and the default
            // list is returned.
            LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.ERROR.level,
                    "TUDSCConfiguration",
                    "Error getting location filter for data collection.",
                    ex);
        }
        return filter;
    }
}
