/*
 * Gathers device facts for telemetry: a random device ID kept in preferences and renewed on a
 * configured interval, a cached root score, the app standby bucket, and OS, locale and build
 * strings. getDeviceId decides whether to reuse the ID held by DeviceIdStore or to call
 * generateDeviceId, using the creation time stored under DeviceCreationDate, so both methods must
 * keep that key and the stored ID in step. Root checks combine build tags, su file paths and su
 * package names, and the result is held in the static rootStatus for the life of the process.
 */
package app.telemetry;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;


import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.StandbyBucket;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {
  /**
   * Cached result of checkRootStatus; -16384 means the check has not run yet, and any other value
   * is returned without checking again.
   */
  public static int rootStatus = -16384;

  /**
   * Deletes one key from the config preferences file; commit writes synchronously, and any failure
   * is only logged.
   */
  public static void removeId(Context context, String paramString) {
    try {
      SharedPreferences.Editor localEditor = context.getSharedPreferences(PrefsStore.getConfigPrefsName(context), Context.MODE_PRIVATE).edit();
      localEditor.remove(paramString);
      localEditor.commit();
      return;
    } catch (Exception ex) {
      LogRegistry.dispatch(LogLevel.WARNING.level, "TUDeviceInfo", "Removing ID failed." + ex.getMessage(), ex);
    }
  }

  /**
   * Uppercases first, so any ASCII letter passes and only non-letters fail: "en" becomes bytes 69
   * and 78, both within 65..90, giving true. An empty string returns true, which is why callers
   * also check the length.
   */
  public static boolean isAllUpperLetters(String paramString) {
    byte[] arrayOfByte = paramString.toUpperCase().getBytes();
    for (int i = 0; i < arrayOfByte.length; i++) {
      if ((arrayOfByte[i] < 65) || (arrayOfByte[i] > 90)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Maps a key to a Build field in two steps; HARDWARE_ID returns Build.ID, and any unlisted key
   * returns "-32768". A null key throws inside the try and also yields "-32768" after logging.
   */
  public static String getBuildDetail(String paramString) {
    try {
      int i;
      switch (paramString) {
        case "BOARD":
          i = 0;
          break;
        case "BRAND":
          i = 1;
          break;
        case "HARDWARE_ID":
          i = 2;
          break;
        case "HOST":
          i = 3;
          break;
        default:
          i = -1;
      }
      switch (i) {
        case 0:
          return Build.BOARD;
        case 1:
          return Build.BRAND;
        case 2:
          return Build.ID;
        case 3:
          return Build.HOST;
        default:
          return "-32768";
      }
    } catch (Exception e) {
      LogRegistry.dispatch(LogLevel.WARNING.level, "TUDeviceInfo", "Error getting device detail " + paramString + " " + e.getMessage(), e);
    }
    return "-32768";
  }

  public static String getDeviceId(Context c) {
    String MODEL = Build.MODEL.toUpperCase();
    // Emulator models or the Genymotion manufacturer get a fixed ID, which is written only when it
    // differs, so repeated calls skip the write.
    if ((MODEL.contains("ANDROID SDK BUILT") || MODEL.contains("SDK_GPHONE") || MODEL.contains("ANDYWIN") || MODEL.contains("EMULATOR") || Build.MANUFACTURER.equals("Genymotion"))) {
      if (!"ANDROID_EMULATOR".equals(DeviceIdStore.get(c))) {
        DeviceIdStore.save(c, "ANDROID_EMULATOR");
      }
      return "ANDROID_EMULATOR";
    }
    // With device IDs disabled, the creation date is reset to 0, so that after re-enabling no
    // creation time is found and a fresh ID is generated.
    if (!SdkState.getHelper().deviceIdEnabled) {
      if (!"_NOT_APPLICABLE_".equals(DeviceIdStore.get(c))) {
        try {
          PrefsStore.putString(c, null, "DeviceCreationDate", String.valueOf(0L));
        } catch (Exception ignored) {
        }
        DeviceIdStore.save(c, "_NOT_APPLICABLE_");
      }
      return "_NOT_APPLICABLE_";
    }
    long lastDeviceIdCreated;
    lastDeviceIdCreated = 0L;
    // A missing or unparsable creation date leaves lastDeviceIdCreated at 0.
    try {
      String string = PrefsStore.getDefaultString(c, "DeviceCreationDate");
      if (string != null) {
        lastDeviceIdCreated = Long.parseLong(string);
      }
    } catch (Exception e) {
    }
    long chronoInMillis = DeviceIdStore.getRenewalIntervalMinutes(c) * 60L * 1000L;
    // A zero interval means no renewal: the stored ID is kept, and a new one is made only when
    // none exists or the stored value is "_NOT_APPLICABLE_".
    if (chronoInMillis == 0L) {
      String str = DeviceIdStore.get(c);
      if ((str != null) && (!"_NOT_APPLICABLE_".equals(str))) {
        return str;
      }
      return generateDeviceId(c);
    }
    // No recorded creation time forces a new ID.
    if (lastDeviceIdCreated == 0L) {
      return generateDeviceId(c);
    }
    // Intervals of a day or more are also measured in whole UTC calendar days, not only in elapsed
    // milliseconds.
    if (chronoInMillis >= 86400000L) {
      long deviceIdRenewInterval = DeviceIdStore.getRenewalIntervalMinutes(c);
      long currentTimeMillis = System.currentTimeMillis();
      boolean isIntervalReset = false;
      if (lastDeviceIdCreated <= currentTimeMillis) {
        Date currentDate = new Date(currentTimeMillis);
        Date lastDeviceIdCreatedDate = new Date(lastDeviceIdCreated);
        long lDaysInMillis = 1440;
        long minutesInDay;
        // Rounds the interval to whole days of 1440 minutes, with half a day rounding up: 2000
        // minutes leaves 560, below 720, giving 1 day; 2160 leaves 720, giving 2 days.
        if (deviceIdRenewInterval % lDaysInMillis == 0L) {
          minutesInDay = deviceIdRenewInterval / lDaysInMillis;
        } else {
          long remainder = deviceIdRenewInterval % lDaysInMillis;
          minutesInDay = remainder < 720L ? deviceIdRenewInterval / lDaysInMillis : deviceIdRenewInterval / lDaysInMillis + 1L;
        }
        // Converts the day count back to milliseconds for comparison with the date difference.
        deviceIdRenewInterval = minutesInDay * lDaysInMillis * 60L * 1000L;
        SimpleDateFormat UTC_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        UTC_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        lastDeviceIdCreatedDate.getTime();
        currentDate.getTime();
        Date parsedUTClastDeviceIdCreated = null;
        Date parsedUTCcurrentDate = null;
        try {
          // Formatting as yyyyMMdd and parsing back truncates both times to midnight UTC, so only
          // the calendar dates count.
          parsedUTClastDeviceIdCreated = dateFormat.parse(UTC_DATE_FORMAT.format(lastDeviceIdCreatedDate));
          parsedUTCcurrentDate = dateFormat.parse(UTC_DATE_FORMAT.format(currentDate));
        } catch (Exception e) {
          LogRegistry.dispatch(LogLevel.WARNING.level, "TUUtilityFunctions", "Parsing UTC date string failed. " + e.getMessage(), e);
        }
        // a failed parse leaves the interval unreset
        if (parsedUTClastDeviceIdCreated != null && parsedUTCcurrentDate != null) {
          // A current date before the creation date is only logged; the checks below then handle
          // it.
          if (parsedUTCcurrentDate.getTime() < parsedUTClastDeviceIdCreated.getTime()) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUUtilityFunctions", "creationTS:" + lastDeviceIdCreated + "/" + parsedUTClastDeviceIdCreated.getTime() + " currentTS:" + currentTimeMillis + "/" + parsedUTCcurrentDate.getTime() + " diff[minutes]: " + ((parsedUTCcurrentDate.getTime() - parsedUTClastDeviceIdCreated.getTime()) / 60000L), null);
          } else {
            // With a 1-day interval, an ID created late on one date renews just after the next UTC
            // midnight, whatever the hour.
            isIntervalReset = deviceIdRenewInterval <= parsedUTCcurrentDate.getTime() - parsedUTClastDeviceIdCreated.getTime();
          }
        }
      }
      if (isIntervalReset) {
        return generateDeviceId(c);
      }
    }
    // Elapsed-time check for every non-zero interval: the ID is renewed once creation time plus
    // interval has passed.
    if (chronoInMillis + lastDeviceIdCreated < System.currentTimeMillis()) {
      return generateDeviceId(c);
    }
    // A creation time later than now also forces a new ID.
    if (lastDeviceIdCreated > System.currentTimeMillis()) {
      return generateDeviceId(c);
    }
    String str = DeviceIdStore.get(c);
    // Falls back to generating when nothing is stored.
    return str == null ? generateDeviceId(c) : str;
  }

  /**
   * Draws 64 random bits from SecureRandom and formats them as 16 uppercase hex digits,
   * zero-padded, so 0x1F becomes 000000000000001F. The creation time is written before the ID so
   * that getDeviceId measures renewal from this moment; a failed time write is ignored and the ID
   * is still saved.
   */
  public static String generateDeviceId(Context c) {
    final SecureRandom rnd = new SecureRandom();
    String deviceId;
    deviceId = String.format("%016X", new BigInteger(64, rnd));
    long currentTimeMillis = System.currentTimeMillis();
    try {
      PrefsStore.putString(c, null, "DeviceCreationDate", String.valueOf(currentTimeMillis));
    } catch (Exception ignored) {
    }
    DeviceIdStore.save(c, deviceId);
    return deviceId;
  }

  /**
   * Computes the root score once per process: non-release tags, an su binary and an su package
   * each add one, and a score of 0 maps to 1, 1 maps to 0, and two or more map to 2.
   */
  public static int checkRootStatus(Context c) {
    final int RootStatusSet = -16384;
    int rootScore = 0;
    if( rootStatus != RootStatusSet ) {
      return rootStatus;
    }
    try {
      // builds not signed with release-keys count toward the root score
      String tags = Build.TAGS.toLowerCase();
      if (!tags.equals("release-keys")) {
        rootScore++;
      }

      if (hasSuBinary()) {
        rootScore++;
      }

      if (rootScore > 1   // the package scan is skipped once the score is already above one
              || hasSuPackage(c)) {
        rootScore++;
      }

      if (rootScore == 1) {
        rootStatus = 0;
      } else if (rootScore > 1) {
        rootStatus = 2;
      } else {
        rootStatus = 1;
      }
    } catch (Exception e) {
      // Any exception stores 0, which is cached like any other result, so the check is not
      // retried.
      LogRegistry.dispatch(LogLevel.ERROR.level, "TUDeviceInfo", "Rooted Device check threw exception", e);
      rootStatus = 0;
    }
    return rootStatus;
  }

  /**
   * Probes each listed package name through PackageManager; NameNotFoundException marks it absent,
   * and the first installed one returns true. Any other exception ends the scan and returns false.
   */
  public static boolean hasSuPackage(Context c) {
    ArrayList<String> packages = new ArrayList<>(Arrays.asList("eu.chainfire.supersu", "com.noshufou.android.su", "com.jmz.soft.twrpmanager", "cyanogenmod.platform", "com.cyanogenmod.lockclock", "com.cyanogenmod1.rom", "com.ramdroid.appquarantine", "com.thirdparty.superuser", "com.koushikdutta.superuser", "com.koushikdutta.rommanager", "com.zachspong.temprootremovejb", "com.kingoapp.apk", "com.mgyun.shua.su", "com.bitcubate.android.su", "superuser"));
    try {
      PackageManager pm = c.getPackageManager();
      for (String pckg : packages) {
        boolean installed;
        try {
          pm.getPackageInfo(pckg, 0);
          installed = true;
        } catch (PackageManager.NameNotFoundException e) {
          installed = false;
        }
        if (installed) {
          return true;
        }
      }
    }catch (Exception e){
      LogRegistry.dispatch(LogLevel.WARNING.level, "TUDeviceInfo", "Getting pckgs from PM failed.", e);
    }
    return false;
  }

  /**
   * Retrieves the App Standby Bucket on API 28 and greater
   *
   * @param context context used to reach the usage stats service
   * @return the bucket code, or the error / not performed code
   */
  public static int getAppStandbyBucket(Context context) {
    // Below API 28, or with a null context, no query is made.
    if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
          return StandbyBucket.ERROR.getCode();
        }
        // Platform bucket constants map to the SDK's own codes; unlisted values become UNKNOWN.
        switch (usageStatsManager.getAppStandbyBucket()) {
          case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
            return StandbyBucket.ACTIVE.getCode();
          case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
            return StandbyBucket.WORKING_SET.getCode();
          case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
            return StandbyBucket.FREQUENT.getCode();
          case UsageStatsManager.STANDBY_BUCKET_RARE:
            return StandbyBucket.RARE.getCode();
          case 45: // restricted bucket
            return StandbyBucket.RESTRICTED.getCode();
          default: // Return Unknown
            return StandbyBucket.UNKNOWN.getCode();
        }
      } catch (Exception ex) {
        ErrorReporter.logWarning(DeviceInfo.class.getSimpleName(), 'E' + "rror retrieving App standby bucket");
        return StandbyBucket.ERROR.getCode();
      }
    }
    return StandbyBucket.NOT_PERFORMED.getCode();
  }

  public static String getOsVersion() {
    return "Android_" + Build.VERSION.RELEASE;
  }

  /**
   * Java reports Hebrew, Indonesian and Yiddish by the old codes iw, in and ji, which are mapped
   * to he, id and yi here.
   */
  public static String getLanguageCode() {
    Locale locale = Locale.getDefault();
    String languageValue = locale.getLanguage();
    if (languageValue.equalsIgnoreCase("IW")) {
      languageValue = "he";
    } else {
      if (languageValue.equalsIgnoreCase("IN")) {
        languageValue = "id";
      } else {
        if (languageValue.equalsIgnoreCase("JI")) {
          languageValue = "yi";
        }
      }
    }
    // Only two-letter codes pass; a three-letter code such as "fil" or an empty language returns
    // "-32768".
    if((languageValue.getBytes().length == 2) && isAllUpperLetters(languageValue)){
      return languageValue;
    }
    return "-32768";
  }

  public static String getCountryCode() {
    Locale locale = Locale.getDefault();
    String country = locale.getCountry();
    // Accepts two-letter regions such as "US"; an empty country or a numeric region like "419"
    // returns "-32768".
    if ((country.getBytes().length == 2) && isAllUpperLetters(country)) {
      return country;
    }
    return "-32768";
  }

  public static String getUserAgent() {
    // Returns null when the http.agent property is unset.
    return System.getProperty("http.agent");
  }

  public static boolean hasSuBinary() {
    String[] binPaths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/su/bin/su", "/system/su", "/system/xbin/mu",
            "/system/usr/we-need-root/su-backup", "/system/bin/.ext/.su" };
    // Returns true as soon as any listed path exists; if none exists the result is false.
    for (int i = 0; i < binPaths.length; i++) {
      String bin = binPaths[i];
      if (new File(bin).exists())
        return true;
    }
    return false;
  }
}
