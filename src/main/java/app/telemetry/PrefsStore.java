/*
 * Wraps SharedPreferences in two files named from the package. The configuration file is used
 * whenever no file name is given. The multi-SDK file holds the SDK id lists plus the initializing
 * and last-running ids. Id lists are stored as comma-joined strings written by joinIds and read by
 * splitIds. Writes use commit, so they block until stored. One SdkManager is cached lazily for SIM
 * queries. The string and long helpers return "", null or 0, or skip the write, on a null context;
 * removeKey has no such check.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutelatechnologies.sdk.framework.SimProfile;

import java.util.ArrayList;

import stringutil.PairConcat;
import textutil.TripleConcat;

/**
 * Read and write shared preferences
 */

public class PrefsStore {
    /**
     * Created by getSimConfiguration on first use; nothing in this class resets it, so later SIM
     * queries see that first instance.
     */
    public static SdkManager sdkManager;
    public static String prefsName;

    public static String getConfigPrefsName(Context context) {
        if (context == null)
            return "";
        return PairConcat.concat(context.getPackageName(), ":Configuration");
    }

    public static String getMultiSdkPrefsName(Context context) {
        if (context == null) {
            return "";
        } else {
            return PairConcat.concat(context.getPackageName(), "MultiSDKPrefsFileName");
        }
    }

    public static void putString(Context context, String name, String key, String value) {
        if (context == null) {
            return;
        }
        String preferencesName = name;
        // A null file name falls back to the configuration file, which is how putDefaultString and
        // getDefaultString reach it.
        if (name == null) {
            preferencesName = getConfigPrefsName(context);
        }
        SharedPreferences prefsFile = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsFile.edit();
        editor.putString(key, value);
        editor.commit();

    }

    public static String getLastKnownKey(Context context) {
        return getDefaultString(context, "lastKnownDKKey");
    }

    public static String getDeploymentKey(Context context) {
        return getDefaultString(context, "DeploymentKey");
    }

    /**
     * Retrieve SDKId or IDs loaded in the shared preferences
     */
    public static ArrayList<String> getInitSdkIds(Context context) {
        return splitIds(getString2(context, getMultiSdkPrefsName(context), "InitializationSDKIdList"));
    }

    /**
     * Stores the priority SDK ids that are also initialized as the sorted priority list
     */
    public static void sortPriorityIds(Context context) {
        // retainAll keeps the priority list's order and drops ids that are not initialized; for
        // example, priority [3,1,2] with initialized [2,3] stores [3,2].
        ArrayList<String> ids = getInitSdkIds(context);
        ArrayList<String> priorityIds = splitIds(getString2(context, getMultiSdkPrefsName(context), "PrioritySDKIdList"));
        priorityIds.retainAll(ids);

        String prioritycList = joinIds(new ArrayList<String>(priorityIds));
        putString(context, getMultiSdkPrefsName(context), "SortedPriorityIdList", prioritycList);
    }

    public static int getInitializingSdk(Context context) {
        String value = getString2(context, getMultiSdkPrefsName(context), "InitializingSDKPref");

        // A missing value gives -1, and a stored value that is not an integer makes
        // Integer.parseInt throw NumberFormatException; the same holds in getLastRunningSdk.
        if (value == null) {
            return -1;
        }
        return Integer.parseInt(value);
    }

    public static int getLastRunningSdk(Context context) {
        String value = getString2(context, getMultiSdkPrefsName(context), "LastRunningSDKIdPref");

        if (value == null) {
            return -1;
        }

        return Integer.parseInt(value);
    }

    public static ArrayList<String> splitIds(String s) {
        ArrayList<String> arraylist = new ArrayList<String>();
        if (s == null)
            return arraylist;

        // split drops trailing empty parts, so "1,2," gives [1,2], but ",1" keeps a leading empty
        // id. An empty string splits to a single empty element and is returned as an empty list
        // below.
        String[] split = s.split(",");

        if (split.length == 1 && split[0].equals(""))
            return arraylist;

        for (String aSplit : split) {
            arraylist.add(aSplit);
        }

        return arraylist;
    }

    public static SimProfile getActivePhoneProperty(Context context) {
        SdkManager sdkmanager = getSimConfiguration(context);

        return sdkmanager.phoneProperty;
    }

    public static SdkManager getSimConfiguration(Context context) {
        if (sdkManager != null)
            return sdkManager;
        sdkManager = new SdkManager(context);
        // The second call finds the stored instance and returns it, so the recursion goes at most
        // one level deep.
        return getSimConfiguration(context);
    }

    public static boolean isDualSim(Context context) {
        return getSimConfiguration(context).instanceCount > 1;
    }

    public static int getSimCount(Context context) {
        return getSimConfiguration(context).sdkCount;
    }

    public static void saveInitSdkIds(Context context, ArrayList<String> ids) {
        String value = joinIds(ids);
        putString(context, getMultiSdkPrefsName(context), "InitializationSDKIdList", value);
    }

    /**
     * Returns null, not "", for both a null context and a missing key; the integer readers turn
     * that into -1.
     */
    public static String getString2(Context context, String name, String value) {
        if (context == null) {
            return null;
        }
        String preferencesName = name;
        if (name == null) {
            preferencesName = getConfigPrefsName(context);
        }
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        return preferences.getString(value, null);
    }

    public static void putDefaultString(Context context, String key, String value) {
        putString(context, null, key, value);
    }

    public static void saveInitializingSdk(Context context, int id) {
        String value = String.valueOf(id);
        putString(context, getMultiSdkPrefsName(context), "InitializingSDKPref", value);
    }

    /**
     * Joins with commas and no trailing comma, so [a,b,c] builds a, then a,b, then a,b,c. An empty
     * list yields "", which splitIds reads back as an empty list.
     */
    public static String joinIds(ArrayList<String> arraylist) {
        boolean first = true;
        String s = "";

        for (String string : arraylist) {
            if (first) {
                s = string;
            } else {
                s = TripleConcat.concat(s, ",", string);
            }

            first = false;
        }
        return s;
    }

    /**
     * putLong, getLong3 and removeKey always use the Configuration file.
     */
    public static void putLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences prefsFile = context.getSharedPreferences(getConfigPrefsName(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsFile.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static String getDefaultString(Context context, String key) {
        return getString2(context, null, key);
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(getConfigPrefsName(context), Context.MODE_PRIVATE);
        // An absent key causes no edit or commit.
        if (!preferences.contains(key))
            return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public static long getLong3(Context context, String key) {
        if (context == null) {
            // A null context, a missing key and a stored zero all return 0.
            return 0L;
        }
        SharedPreferences prefsFile = context.getSharedPreferences(getConfigPrefsName(context), Context.MODE_PRIVATE);
        return prefsFile.getLong(key, 0L);
    }

    public static void saveLastFailTime(Context context, String lastFailTime) {
        // Stored as a string in the multi-SDK file, not the configuration file.
        String s = "com.tutelatechnologies.Last_SDK_Fail_Time";
        putString(context, getMultiSdkPrefsName(context), s, lastFailTime);
    }
}
