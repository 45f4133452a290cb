package com.tutelatechnologies.sdk.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.telemetry.InfoElements;

/**
 * Utility functions of the SDK: permission checks, connection-type tests, invalid-value
 * markers and list formatting.
 */
public final class a1_2 {
    /** Level of the framework, read by callers that log it. */
    public static int a = 1;
    /** External storage may be read (set once the storage permission has been seen). */
    public static boolean externalStorageReadable = false;
    /** Wi-Fi details (BSSID, Wi-Fi durations, Wi-Fi measurements) are collected. */
    public static boolean collectWifiDetails = true;
    /** Data-allowed queries may run without the phone-state permission. */
    public static boolean dataAllowedWithoutPhoneState = false;
    /** The cell-location callback is registered. */
    public static boolean cellLocationListening = false;

    private static final Random RANDOM = new Random();

    private a1_2() {
    }

    /** True when the app's manifest declares the permission. */
    public static boolean isPermissionDeclared(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (permission.equals(requested)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /** True when any of the permissions is granted to the app. */
    public static boolean hasAnyPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /** True when the permission is granted to the app. */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Location permission: fine location when {@code fine}, else coarse or fine. */
    public static boolean hasLocationPermission(Context context, boolean fine) {
        if (fine) {
            return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return hasAnyPermission(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /** Wi-Fi information permission up to API 25. */
    public static boolean hasWifiStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /** Phone-state permission. */
    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /** The app's target SDK version. */
    public static int getTargetSdkVersion(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null ? info.targetSdkVersion : Build.VERSION.SDK_INT;
    }

    /** The platform is one the SDK runs on (API 18 and up). */
    public static boolean isSupportedPlatform() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** The connection is a mobile one. */
    public static boolean isMobile(ConnectionType connection) {
        return connection == ConnectionType.MOBILE || connection == ConnectionType.MOBILE_ROAMING;
    }

    /** The connection is a Wi-Fi one. */
    public static boolean isWifi(ConnectionType connection) {
        return connection == ConnectionType.WIFI || connection == ConnectionType.WIFI_ROAMING;
    }

    /** The database error kind of a throwable, or NOT_DB_ERROR. */
    public static DbErrorType getDbErrorType(Throwable throwable) {
        if (throwable instanceof SQLiteFullException) {
            return DbErrorType.DB_DISK_FULL;
        } else if (throwable instanceof SQLiteDatabaseCorruptException) {
            return DbErrorType.DB_DISK_MALFORMED;
        } else if (throwable instanceof SQLiteDiskIOException) {
            return DbErrorType.DB_DISK_IO_ERROR;
        } else if (throwable instanceof SQLiteCantOpenDatabaseException) {
            return DbErrorType.DB_CANTOPEN;
        } else if (throwable instanceof SQLiteConstraintException) {
            return DbErrorType.DB_SQL_CONSTRAINT_EXCEPTION;
        } else if (throwable instanceof SQLiteReadOnlyDatabaseException || throwable instanceof SQLiteAccessPermException) {
            return DbErrorType.DB_READ_ONLY;
        } else if (throwable instanceof SQLiteDatabaseLockedException) {
            return DbErrorType.DB_LOCKED;
        } else if (throwable instanceof SQLiteException) {
            return DbErrorType.DB_SQL_EXCEPTION;
        }
        return DbErrorType.NOT_DB_ERROR;
    }

    /** Deletes the export temp files (the uploaded zip copies; TEMPZIP.zip stays for the dedup check); the given zip path too when not null. True when nothing is left. */
    public static boolean deleteTempFiles(Context context, String zipPath) {
        boolean deleted = true;
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".zip") && !file.getName().equals("TEMPZIP.zip") && !file.delete()) {
                    deleted = false;
                }
            }
        }
        if (zipPath != null) {
            File zip = new File(zipPath);
            if (zip.exists() && !zip.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    /** An int reading, or -32768 when it is unavailable (negative or CellInfo.UNAVAILABLE). */
    public static int readingOrInvalid(int value) {
        return value < 0 || value == Integer.MAX_VALUE ? -32768 : value;
    }

    /** A CQI table index (1 to 6), or -32768. */
    public static int cqiIndexOrInvalid(int index) {
        return index >= 1 && index <= 6 ? index : -32768;
    }

    /** "[a,b]" of an int array; "[]" when null. */
    public static String formatIntArray(int[] values) {
        StringBuilder sb = new StringBuilder("[");
        if (values != null) {
            for (int n = 0; n < values.length; n++) {
                if (n > 0) {
                    sb.append(',');
                }
                sb.append(values[n]);
            }
        }
        return sb.append(']').toString();
    }

    /** "[a,b]" of a list. */
    public static String formatList(List<?> values) {
        return formatCollection(values);
    }

    /** "[a,b]" of a collection; "[]" when null. */
    public static String formatCollection(Collection<?> values) {
        StringBuilder sb = new StringBuilder("[");
        if (values != null) {
            Iterator<?> it = values.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
        }
        return sb.append(']').toString();
    }

    /** The information elements as a JSON-style list. */
    public static String formatInfoElements(List<InfoElements.InfoElement> elements) {
        return formatCollection(elements);
    }

    /** The address text without the host-name part. */
    public static String getHostAddress(InetAddress address) {
        return address == null ? "" : address.getHostAddress();
    }

    /** A random interval in [min, max]. */
    public static int randomInterval(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextInt(max - min + 1);
    }

    /** A timestamp in milliseconds; one given in seconds is scaled. */
    public static long toMillis(long timestamp) {
        return timestamp > 0 && timestamp < 100000000000L ? timestamp * 1000L : timestamp;
    }

    /** Location filters: each entry a JSON array of numbers. */
    public static ArrayList<Double[]> parseLocationFilters(JSONArray array) throws JSONException {
        ArrayList<Double[]> filters = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            JSONArray entry = array.getJSONArray(n);
            Double[] values = new Double[entry.length()];
            for (int m = 0; m < entry.length(); m++) {
                values[m] = entry.getDouble(m);
            }
            filters.add(values);
        }
        return filters;
    }

    /** The strings of a JSON array. */
    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> values = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            values.add(array.getString(n));
        }
        return values;
    }

    /** Background location may be used: always below API 29, else when ACCESS_BACKGROUND_LOCATION is granted. */
    public static boolean isBackgroundLocationGranted(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 29) {
            return true;
        }
        return hasPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    /** The user restricted the app's background work (API 28 and up). */
    public static boolean isBackgroundRestricted(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 28) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isBackgroundRestricted();
    }

    /** The flag's value, or the default when it is not set. */
    public static boolean isFlagSet(Boolean flag, boolean defaultValue) {
        return flag == null ? defaultValue : flag;
    }

    /** Coarse or fine location permission. */
    public static boolean hasLocationPermission(Context context) {
        return hasLocationPermission(context, false);
    }

    /** Midnight (UTC) of the day of the given time in milliseconds. */
    public static long truncateToDay(long ms) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** "[a,b]" of a long array; "[]" when null. */
    public static String formatLongArray(long[] values) {
        StringBuilder sb = new StringBuilder("[");
        if (values != null) {
            for (int n = 0; n < values.length; n++) {
                if (n > 0) {
                    sb.append(',');
                }
                sb.append(values[n]);
            }
        }
        return sb.append(']').toString();
    }

    /** The app's version code, in full. */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return -32768;
        }
    }

    /** Closes without throwing; null is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A file in the cache directory named prefix + namePart + a number, holding the content; null on failure. */
    public static File createTempFile(String content, String namePart, Context context) {
        FileOutputStream out = null;
        try {
            File file = File.createTempFile("page" + namePart, null, context.getCacheDir());
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /** Adds a file to an existing zip archive (entries already in it are kept). */
    public static void appendToZip(File zip, File add, long offset) {
        File grown = new File(zip.getPath() + ".tmp");
        ZipInputStream in = null;
        ZipOutputStream out = null;
        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            out = new ZipOutputStream(new FileOutputStream(grown));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                copy(in, out, buffer);
                out.closeEntry();
            }
            if (add != null && add.exists()) {
                addEntry(out, add, buffer, offset);
            }
        } catch (IOException e) {
            closeQuietly(in);
            closeQuietly(out);
            grown.delete();
            return;
        }
        closeQuietly(in);
        closeQuietly(out);
        if (zip.delete()) {
            grown.renameTo(zip);
        }
    }

    /** Zips the files of a directory (not its sub-directories) into the archive. */
    public static void zipDirectory(File dir, File zip) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zip));
            byte[] buffer = new byte[8192];
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && !file.equals(zip) && !file.getName().endsWith(".zip")) {
                        addEntry(out, file, buffer, 0L);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(out);
        }
    }

    private static void addEntry(ZipOutputStream out, File file, byte[] buffer, long offset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            if (offset > 0) {
                in.skip(offset);
            }
            out.putNextEntry(new ZipEntry(file.getName()));
            copy(in, out, buffer);
            out.closeEntry();
        } finally {
            closeQuietly(in);
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out, byte[] buffer) throws IOException {
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** The export archive is missing, not a file or empty. */
    public static boolean isArchiveInvalid(Context context, File archive) {
        return archive == null || !archive.isFile() || archive.length() == 0L;
    }

    /** Zips the database "TNData" into {@code <filesDir>/TEMPZIP.zip} as entry {@code <token>_TNData_<dbDay>.sqlite}. */
    public static boolean createArchive(Context context, String token, long dbDay) {
        File db = context.getDatabasePath("TNData");
        if (!db.isFile()) {
            return false;
        }
        ZipOutputStream out = null;
        InputStream in = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(new File(context.getFilesDir(), "TEMPZIP.zip")));
            out.putNextEntry(new ZipEntry(token + "_TNData_" + dbDay + ".sqlite"));
            in = new FileInputStream(db);
            copy(in, out, new byte[8192]);
            out.closeEntry();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Copies the archive; false when the copy fails. */
    public static boolean copyArchive(File src, File dst) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copy(in, out, new byte[8192]);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
