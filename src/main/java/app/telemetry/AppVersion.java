package app.telemetry;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * This class returns the version of the app that is using the SDK.
 */
public class AppVersion {

    public static final String FALLBACK_VALUE = "-16384";
    public static String unsetMarker = "-16384";
    /**
     * versionCache is the cached version string of the app; "-32768" until it has been read
     */
    public static String versionCache = "-32768";

    /**
     * Returns the version of the given application, the formatted version string.
     *
     */
    public static String getVersionString(Context context) {


        // -32768 means the version has not been read yet. A failed read leaves it in place, so the
        // next call tries again.
        if (versionCache.equals("-32768")) {
            try {
                PackageInfo pInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                String versionCodeString;
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1) {
                    versionCodeString = String.valueOf(pInfo.getLongVersionCode());
                } else {
                    //noinspection deprecation
                    versionCodeString = String.valueOf(pInfo.versionCode);
                }

                // A null versionName is printed as "null" by string concatenation.
                versionCache = pInfo.versionName + "(" + versionCodeString + ")";

            } catch (Exception e) {
                return versionCache;
            }

        }

        return versionCache;
    }

}
