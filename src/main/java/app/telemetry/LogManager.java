/*
 * Buffers log entries in memory, appends them as '|'-separated lines to a log file on a worker
 * thread, and later packs that file with a device-info JSON file into a zip archive that is
 * uploaded. write() feeds the buffer and, for large logs or critical or exportable codes, hands
 * drained lines to WriteLogTask, which may call open(). open() queues UploadTask, which calls
 * flush() on activeSink, while close() queues ExportTask; both paths upload through exportLogs.
 * configure() wipes the log directory when the stored device id changes or after a successful
 * upload, and initialize() must succeed before write() records anything. canAttemptUpload pauses
 * uploads for an hour after three failures in a row.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;

import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.l1_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogManager extends AbstractLogSink {
   /**
    * Set by open() just before UploadTask is queued; UploadTask is static and reaches this
    * instance only through this field, so it stays null until the first open() that queues an
    * upload.
    */
   public static AbstractLogSink activeSink;
   /**
    * Each operation locks its own object, so for example write() and configure() can run at the
    * same time; these locks do not exclude one another.
    */
   public static final Object INIT_LOCK = new Object();
   public static final Object CONFIGURE_LOCK = new Object();
   public static final Object CLOSE_LOCK = new Object();
   public static final Object FLUSH_LOCK = new Object();
   public static final Object OPEN_LOCK = new Object();
   public static final Object WRITE_LOCK = new Object();
   public static final Object EXPORT_LOCK = new Object();
   public Timer retryTimer;
   /**
    * Bytes under the log directory as measured by initialize(), then raised by WriteLogTask for
    * each line it writes; write() compares it with the 512 KB and 1 MB thresholds.
    */
   public long logSize;
   /**
    * Once true, WriteLogTask skips writing lines; write() sets it at 1 MB and initialize()
    * recomputes it from the disk.
    */
   public boolean sizeLimitReached;
   public StringRingBuffer buffer = null;
   /**
    * True while an upload is queued or running, so open() and close() don't queue a second one;
    * flush() and ExportTask clear it.
    */
   public volatile boolean exporting = false;
   /**
    * write() drops every entry while this is false; only initialize() sets it true, and
    * configure() clears it before deleting files.
    */
   public volatile boolean initialized = false;
   /**
    * Cleared by canAttemptUpload after three failures and restored by ResetTimerTask an hour
    * later.
    */
   public boolean uploadAllowed = true;
   /**
    * Mirrored in shared preferences under GetHasErrorInLogs, so it survives restarts; configure()
    * archives before wiping only when it is true.
    */
   public boolean hasErrorInLogs = false;
   /**
    * Counts uploads that failed in a row; flush() and ExportTask reset it on success.
    */
   public int failedAttempts = 0;
   public final LogConfig config;

   public LogManager(LogConfig config) {
      this.config = config;
      this.buffer = new StringRingBuffer();
      Context context = config.context;
      if(context != null) {
         try {
            // Boolean.valueOf gives true only for the text 'true' in any case, so a missing or
            // other stored value gives false.
            this.hasErrorInLogs = Boolean.valueOf(PrefsStore.getDefaultString(context, "GetHasErrorInLogs")).booleanValue();
         } catch (Exception e) {
            this.hasErrorInLogs = false;
         }
      }

      // If the device-info file is left from an earlier run, initialize() keeps it, so
      // configure(true, true) compares the stored device id with the current one and wipes old
      // logs, keeping archives, only when they differ.
      this.initialize();
      this.configure(true, true);
   }

   /**
    * Replaces each carriage return, newline and '|' with one space; null becomes the text 'null'.
    * For example 'a|b\r\nc' becomes 'a b  c'.
    */
   public static String flatten(String text) {
      return String.valueOf(text).replaceAll("[\\r\\n|]", " ");
   }

   /**
    * Sums file lengths recursively; a missing directory or a listing that fails gives 0.
    */
   public static long directorySize(File directory) {
      long size = 0L;
      if(directory.exists()) {
         File[] files = directory.listFiles();
         if(files == null) {
            return 0L;
         }

         for(File file : files) {
            size += file.isDirectory()?directorySize(file):file.length();
         }
      }

      return size;
   }

   /**
    * Formats one entry and stores it in the ring buffer. Disk writes happen only when an entry is
    * critical or exportable or the log has reached 512 KB; at that point what buffer.drain()
    * returns goes to a WriteLogTask. Entries that arrive before initialize() succeeds are dropped.
    */
   @Override
   public void write(int code, String className, String message, String stackTrace) {
      synchronized(WRITE_LOCK) {
         if(this.initialized) {
            boolean critical = LogLevel.isCritical(code);
            boolean exportable = LogLevel.isExportable(code);
            long now = System.currentTimeMillis();
            if(stackTrace == null) {
               stackTrace = "";
            }

            try {
               String newLine = System.getProperty("line.separator");
               if(newLine == null) {
                  newLine = "\n";
               }

               // The platform separator is replaced as a whole first, so a two-character separator
               // becomes one space instead of the two that flatten() would produce.
               if(stackTrace.contains(newLine)) {
                  stackTrace = stackTrace.replace(newLine, " ");
               }
            } catch (Exception e) {
               message = message + " + (Error getting sys property-NEW_LINE: " + System.getProperty("line.separator") + ")";
            }
            // entries are one line of '|'-separated fields, so line breaks and '|' in the texts are flattened
            message = flatten(message);
            stackTrace = flatten(stackTrace);
            className = flatten(className);

            String appState = AppState.ofState(AppStateMonitor.backgroundState).asString();
            // Nine fields: time in ms, code, message, stack trace, class name, latitude,
            // longitude, altitude and app state. With now 12345, code 2, message 'disk full', no
            // stack trace and class 'Store', the line starts '12345|2|disk
            // full||Store|0.0|0.0|0.0|' and ends with the app state. buildLogPayload reads the
            // fields back by these positions.
            String entry = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s", new Object[]{Long.valueOf(now), Integer.valueOf(code), message, stackTrace, className, "0.0", "0.0", "0.0", appState});
            // Only critical entries carry a location, and only when none of the three values
            // equals the -32768 marker; otherwise they keep the 0.0 placeholders.
            if(critical) {
               double latitude = GoogleLocationService.roundedLat;
               double longitude = GoogleLocationService.roundedLng;
               double altitude = GoogleLocationService.altitude;
               b_2 defaults = l1_2.a;
               double missing = -32768;
               if(latitude != missing && longitude != missing && altitude != missing) {
                  entry = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s", new Object[]{Long.valueOf(now), Integer.valueOf(code), message, stackTrace, className, Double.valueOf(latitude), Double.valueOf(longitude), Double.valueOf(altitude), appState});
               }
            }

            // This is the size from before this entry is written, because logSize grows only when
            // WriteLogTask runs.
            long size = this.logSize;
            // 1 MB on disk stops further writes
            if(size >= 1048576L) {
               this.sizeLimitReached = true;
            }

            if(this.buffer == null) {
               this.buffer = new StringRingBuffer();
            }

            this.buffer.add(entry);
            // past 512 KB, or for critical entries, an upload follows the write
            if(size >= 524288L || critical || exportable) {
               try {
                  // triggerUpload is set for the 512 KB and critical cases but not for
                  // exportable-only codes, and markErrors is set only for critical ones. If the
                  // executor throws, the exception is ignored and the drained lines are not
                  // written.
                  SdkState.getWorkerExecutor().execute(new LogManager.WriteLogTask(this.buffer.drain(), size >= 524288L || critical, critical));
               } catch (Exception e) {
               }
            }
         } else {
            int level = LogLevel.INFO.level;
         }
      }
   }

   /**
    * With checkDevice, it does nothing unless device info can be read and its deviceId differs
    * from the current one; any read failure counts as no change. Otherwise it clears initialized
    * and deletes the plain files in the log directory, plus .zip files when keepArchives is false.
    * It then re-runs initialize(), which writes fresh device info, before clearing the
    * pending-export and error flags.
    */
   @Override
   public void configure(boolean checkDevice, boolean keepArchives) {
      synchronized(CONFIGURE_LOCK) {
         if(checkDevice) {
            boolean deviceChanged;
            try {
               JSONObject deviceInfo = this.readDeviceInfo();
               deviceChanged = deviceInfo != null && !deviceInfo.getString("deviceId").equals(DeviceInfo.getDeviceId(this.config.context));
            } catch (Exception e) {
               int level = LogLevel.WARNING.level;
               deviceChanged = false;
            }

            if(!deviceChanged) {
               return;
            }
         }

         // On a device change with flagged errors, the current log is archived first, so a wipe
         // with keepArchives true does not lose it.
         if(checkDevice && this.config.logFile.length() > 0L && this.hasErrorInLogs) {
            this.createLogArchive();
         }

         // Cleared before deleting, so write() stops accepting entries while files are removed.
         this.initialized = false;
         File[] files = this.config.logDirectory.listFiles();
         if(files == null) {
            return;
         }

         for(File file : files) {
            // The first file that cannot be deleted ends the method, leaving initialized false and
            // write() off until something else calls initialize().
            if((!keepArchives || !file.getName().contains(".zip")) && file.isFile() && !file.delete()) {
               return;
            }
         }

         this.initialize();
         this.setPendingExport(false);
         this.setHasErrorInLogs(false);
      }
   }

   /**
    * With no log text and no tlog_ archive, it only resets the directory. Otherwise, when on Wi-Fi
    * and canAttemptUpload allows, it marks exporting, publishes this instance in activeSink and
    * queues UploadTask first on the network queue, which then calls flush(). When either check
    * fails, it records a pending export in preferences.
    */
   @Override
   public void open() {
      if(this.config.logFile.length() <= 0L && !this.hasZippedLogs()) {
         this.configure(false, true);
      } else {
         synchronized(OPEN_LOCK) {
            if(!this.exporting) {
               // canAttemptUpload runs before the Wi-Fi check, so it can arm the retry timer even
               // when offline.
               boolean canUpload = this.canAttemptUpload();
               if(ConnectionInformation2.isOnWifi(this.config.context, SdkState.getHelper().sessionId) && canUpload) {
                  if(!this.exporting) {
                     this.exporting = true;
                     activeSink = this;
                     int level = LogLevel.INFO.level;
                     System.currentTimeMillis();
                     NetworkQueueController.enqueueFirst(new UploadTask(), "_E_LSDK");
                  }
               } else {
                  this.setPendingExport(true);
                  int level = LogLevel.WARNING.level;
               }
            }
         }
      }
   }

   /**
    * Works like open(), but queues ExportTask instead of UploadTask and records nothing when an
    * upload is not possible. useExistingFile becomes true when the log file is empty but archives
    * exist, so ExportTask uploads an existing archive instead of building one.
    */
   @Override
   public void close() {
      synchronized(CLOSE_LOCK) {
         boolean noLogFile = this.config.logFile.length() == 0L;
         boolean useExistingFile = false;
         boolean hasZips = this.hasZippedLogs();
         if(noLogFile && !hasZips) {
            this.configure(false, true);
         } else {
            if(noLogFile && hasZips) {
               useExistingFile = true;
            }

            boolean canUpload = this.canAttemptUpload();
            if(ConnectionInformation2.isOnWifi(this.config.context, SdkState.getHelper().sessionId) && canUpload) {
               if(!this.exporting) {
                  this.exporting = true;
                  try {
                     NetworkQueueController.enqueueFirst(new LogManager.ExportTask(useExistingFile), "_E_LSDK");
                  } catch (Exception e) {
                  }
               }
            } else {
               int level = LogLevel.WARNING.level;
            }
         }
      }
   }

   /**
    * Runs the upload on the calling thread, which is UploadTask on the network queue when reached
    * through open(). After exportLogs, initialize() recreates the directory and device-info file
    * that archiving or configure() deleted. The outcome then updates failedAttempts and the
    * pending-export preference, and each branch ends by clearing exporting.
    */
   @Override
   public void flush() {
      synchronized(FLUSH_LOCK) {
         boolean noLogFile = this.config.logFile.length() == 0L;
         boolean hasZips = this.hasZippedLogs();
         if(noLogFile && !hasZips) {
            this.exporting = false;
         } else {
            boolean canUpload = this.canAttemptUpload();
            if(ConnectionInformation2.isOnWifi(this.config.context, SdkState.getHelper().sessionId) && canUpload) {
               this.exporting = true;
               // An existing archive is reused only when there is no fresh log text to package.
               boolean exported = this.exportLogs(noLogFile && hasZips);
               this.initialize();
               if(exported) {
                  int level = LogLevel.INFO.level;
                  this.failedAttempts = 0;
                  this.setPendingExport(false);
               } else {
                  int level = LogLevel.WARNING.level;
                  ++this.failedAttempts;
                  this.setPendingExport(true);
               }

               this.exporting = false;
            } else {
               this.exporting = false;
               this.setPendingExport(true);
               int level = LogLevel.WARNING.level;
            }
         }
      }
   }

   /**
    * Returns true only after a successful upload, which is followed by configure(false, false)
    * deleting every file in the directory, archives included. A failed upload returns false and
    * leaves the archive on disk for a later attempt; exceptions anywhere also give false.
    */
   public final boolean exportLogs(boolean useExistingFile) {
      synchronized(EXPORT_LOCK) {
         try {
            if(!useExistingFile) {
               File archive = this.createLogArchive();
               if(archive != null && archive.length() != 0L) {
                  boolean uploaded;
                  try {
                     LogConfig cfg = this.config;
                     uploaded = FileUploader.uploadFile(cfg.context, cfg.deploymentKey, cfg.uploadUrl, archive, true);
                  } catch (Exception e) {
                     uploaded = false;
                  }

                  if(uploaded) {
                     this.configure(false, false);
                     return true;
                  }

                  return false;
               }

               // A null or empty archive also wipes the directory, but earlier archives stay for
               // the useExistingFile path.
               this.configure(false, true);
               return false;
            }

            // With useExistingFile, no new archive is built; whatever findZipArchive returns is
            // uploaded.
            File archive = this.findZipArchive();
            if(archive == null) {
               return false;
            }

            boolean uploaded;
            try {
               LogConfig cfg = this.config;
               uploaded = FileUploader.uploadFile(cfg.context, cfg.deploymentKey, cfg.uploadUrl, archive, true);
            } catch (Exception e) {
               uploaded = false;
            }

            if(!uploaded) {
               return false;
            }

            this.configure(false, false);
            return true;
         } catch (Exception e) {
            int level = LogLevel.WARNING.level;
            e.getMessage();
            return false;
         }
      }
   }

   /**
    * Stores the flag as the text 'true' or 'false' under sharedPreferencePendingExportLogs;
    * without a context nothing is stored, and write errors are swallowed.
    */
   public void setPendingExport(boolean pending) {
      Context context = this.config.context;
      if(context != null) {
         try {
            PrefsStore.putString(context, null, "sharedPreferencePendingExportLogs", String.valueOf(pending));
         } catch (Exception e) {
            e.getMessage();
         }
      }

   }

   /**
    * Updates the field even without a context but persists it only when one exists, so the
    * constructor can read it back on the next start.
    */
   public void setHasErrorInLogs(boolean hasErrorInLogs) {
      this.hasErrorInLogs = hasErrorInLogs;
      Context context = this.config.context;
      if(context != null) {
         try {
            PrefsStore.putString(context, null, "GetHasErrorInLogs", String.valueOf(hasErrorInLogs));
         } catch (Exception e) {
            e.getMessage();
         }
      }

   }

   /**
    * Leaves initialized unchanged when a required config value is null (gpsVersion is not
    * required), when the directory cannot be created, or when device info is missing and cannot be
    * written. On success it measures the directory and sets the size flag, so it must run again
    * after files are deleted for logSize to match the disk.
    */
   public final void initialize() {
      synchronized(INIT_LOCK) {
         LogConfig cfg = this.config;
         if(cfg == null || cfg.context == null || cfg.dbVersion == null || cfg.deploymentKey == null || cfg.deviceInfoFile == null || cfg.logDirectory == null || cfg.logFile == null || cfg.uploadUrl == null || cfg.sdkVersion == null) {
            int level = LogLevel.WARNING.level;
            return;
         }

         if(cfg.logDirectory.exists() || this.config.logDirectory.mkdirs()) {
            // An existing device-info file is kept, not rewritten, which is what lets
            // configure(true, ...) detect a changed device id.
            if(this.config.deviceInfoFile.exists() || this.writeDeviceInfo()) {
               this.logSize = directorySize(this.config.logDirectory);
               this.sizeLimitReached = this.logSize > 1048576L;
               this.initialized = true;
            }
         }
      }
   }

   /**
    * Overwrites the device-info file with one JSON object. A failure while filling the object is
    * only reported through LogRegistry, and the object is written as far as it got; only stream
    * errors return false.
    */
   public final boolean writeDeviceInfo() {
      FileOutputStream stream = null;
      OutputStreamWriter streamWriter = null;
      BufferedWriter writer = null;

      try {
         stream = new FileOutputStream(this.config.deviceInfoFile, false);
         streamWriter = new OutputStreamWriter(stream, "UTF-8");
         writer = new BufferedWriter(streamWriter);
         LogConfig cfg = this.config;
         String deviceId = DeviceInfo.getDeviceId(cfg.context);
         String manufacturer = Build.MANUFACTURER;
         String model = Build.MODEL;
         String osVersion = DeviceInfo.getOsVersion();
         String buildNumber = Build.DISPLAY;
         String deploymentKey = cfg.deploymentKey;
         String sdkVersion = cfg.sdkVersion;
         String dbVersion = cfg.dbVersion;
         String gpsVersion = cfg.gpsVersion;
         JSONObject deviceInfo = new JSONObject();

         try {
            deviceInfo.put("deviceId", deviceId);
            deviceInfo.put("deviceManufacturer", manufacturer);
            deviceInfo.put("deviceModel", model);
            deviceInfo.put("deviceOperatingSystem", osVersion);
            deviceInfo.put("deviceBuildNumber", buildNumber);
            deviceInfo.put("deploymentKey", deploymentKey);
            deviceInfo.put("sdkVersion", sdkVersion);
            deviceInfo.put("dbVersion", dbVersion);
            deviceInfo.put("gpsVersion", gpsVersion);
            deviceInfo.put("platform", "Android");
         } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUDeviceInformation", "Error during converting JSON to Strings:" + e.getMessage(), e);
         }

         writer.write(deviceInfo.toString());
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         // The buffered writer is closed first so its content is flushed before the streams
         // beneath it close.
         a1_2.closeQuietly(writer);
         a1_2.closeQuietly(streamWriter);
         a1_2.closeQuietly(stream);
      }
   }

   /**
    * Looks for a name containing both 'tlog_' and '.zip', a narrower test than findZipArchive,
    * which accepts any name ending in .zip.
    */
   public boolean hasZippedLogs() {
      File[] files = this.config.logDirectory.listFiles();
      if(files == null) {
         return false;
      }

      for(File file : files) {
         if(file.getName().contains("tlog_") && file.getName().contains(".zip")) {
            return true;
         }
      }

      return false;
   }

   /**
    * Packages the current log. The payload JSON is written to a file named after the log file plus
    * '_' and the current time in ms, and the log and device-info files are deleted. That file is
    * then added to the existing archive, which is renamed to the new path plus .zip, or the whole
    * directory is zipped into a new archive. Returns null, deleting nothing, when there is no
    * device info or no readable log line.
    */
   public File createLogArchive() {
      try {
         String path = this.config.logFile.getAbsolutePath() + "_" + System.currentTimeMillis();
         JSONObject payload = this.buildLogPayload();
         if(payload == null) {
            return null;
         }

         File file = null;
         boolean writeFile = true;
         if(this.sizeLimitReached) {
            // once the size limit is hit, only write when there are messages to keep
            boolean hasMessages = false;
            if(payload.has("messages")) {
               try {
                  if(((JSONArray)payload.get("messages")).length() > 0) {
                     hasMessages = true;
                  }
               } catch (Exception e) {
               }
            }

            if(!hasMessages) {
               writeFile = false;
            }
         }

         if(writeFile) {
            BufferedWriter writer = null;
            try {
               file = new File(path);
               writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
               writer.write(payload.toString());
            } catch (Exception e) {
               if(file != null && file.isFile()) {
                  file.delete();
               }
            } finally {
               a1_2.closeQuietly(writer);
            }
         }

         // From here the plain log and device info are gone, so initialize() must run afterwards
         // to recreate the device-info file that buildLogPayload needs.
         this.config.logFile.delete();
         this.config.deviceInfoFile.delete();
         File archive = new File(path + ".zip");
         File existing = this.findZipArchive();
         if(existing != null) {
            // Keeps a single archive: the new JSON file joins the existing one, which then takes
            // the new timestamped name.
            a1_2.appendToZip(existing, file, 0L);
            existing.renameTo(archive);
         } else {
            a1_2.zipDirectory(this.config.logDirectory, archive);
         }

         // The JSON file is removed once it is inside the archive; when writing was skipped or
         // failed, file is null or already gone.
         if(file != null && file.exists()) {
            file.delete();
         }

         if(!archive.exists()) {
            return null;
         }

         return archive;
      } catch (Exception e) {
         e.getMessage();
         return null;
      }
   }

   /**
    * Returns the first file in the directory listing whose name ends with .zip, or null when there
    * is none or the directory cannot be listed. With two or more archives the first listed still
    * wins, and File.listFiles defines no order.
    */
   public final File findZipArchive() {
      File directory = this.config.logDirectory;
      int bufferSize = a1_2.a;
      ArrayList<File> archives = new ArrayList<>();
      if(directory.isDirectory()) {
         File[] files = directory.listFiles();
         if(files != null) {
            for(File file : files) {
               if(file.getName().endsWith(".zip")) {
                  archives.add(file);
               }
            }
         }
      }

      if(archives.size() >= 2) {
         int level = LogLevel.ERROR.level;
         return archives.get(0);
      } else if(archives.size() == 1) {
         return archives.get(0);
      } else {
         return null;
      }
   }

   /**
    * Turns each non-empty line of the log file into a message object, reading fields by position:
    * 0 timestamp, 1 code, 2 message, 3 stack trace, 4 class name, 5 to 7 latitude, longitude and
    * altitude nested under location, 8 app state. Returns null when device info is unreadable,
    * when the file has no entries, or when any line fails to parse, since one exception discards
    * the whole list.
    */
   public final JSONObject buildLogPayload() throws JSONException {
      JSONObject deviceInfo = this.readDeviceInfo();
      BufferedReader reader = null;
      if(deviceInfo == null) {
         return null;
      }

      JSONArray messages = new JSONArray();
      b_2 defaults = l1_2.a;
      try {
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.config.logFile), "UTF-8"));
         String line;
         while((line = reader.readLine()) != null) {
            if(!line.isEmpty()) {
               // An empty stack trace still yields an empty field at index 3, because split keeps
               // empty strings except trailing ones; a trailing empty app state would leave fewer
               // than nine parts, so parts[8] would throw.
               String[] parts = line.split("\\|");
               HashMap<String, Object> message = new HashMap<>();
               message.put("timestamp", Long.parseLong(parts[0]));
               message.put("code", Integer.parseInt(parts[1]));
               message.put("message", parts[2]);
               message.put("stackTrace", parts[3]);
               message.put("className", parts[4]);
               message.put("appState", parts[8]);
               HashMap<String, Object> location = new HashMap<>();
               location.put("latitude", Double.parseDouble(parts[5]));
               location.put("longitude", Double.parseDouble(parts[6]));
               location.put("altitude", Double.parseDouble(parts[7]));
               message.put("location", new JSONObject(location));
               messages.put(new JSONObject(message));
            }
         }

         if(messages.length() == 0) {
            messages = null;
         }
      } catch (Exception e) {
         int level = LogLevel.ERROR.level;
         e.getMessage();
         messages = null;
      } finally {
         a1_2.closeQuietly(reader);
      }

      if(messages == null) {
         return null;
      }

      JSONObject payload = new JSONObject();
      payload.put("device", deviceInfo);
      payload.put("messages", messages);
      return payload;
   }

   /**
    * Joins the file's lines without separators and parses them as one JSON object; a missing file
    * or invalid JSON gives null.
    */
   public JSONObject readDeviceInfo() {
      BufferedReader reader = null;

      try {
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.config.deviceInfoFile), "UTF-8"));
         StringBuilder builder = new StringBuilder();
         String line;
         while((line = reader.readLine()) != null) {
            builder.append(line);
         }

         return new JSONObject(builder.toString());
      } catch (Exception e) {
         return null;
      } finally {
         a1_2.closeQuietly(reader);
      }
   }

   /**
    * Allows an upload while fewer than three attempts have failed and no retry pause is active.
    * Example: after the third failed export failedAttempts is 3, so the next call sets
    * uploadAllowed to false and starts the timer, and every call returns false until
    * ResetTimerTask runs.
    */
   public boolean canAttemptUpload() {
      if(this.failedAttempts < 3 && this.uploadAllowed) {
         this.uploadAllowed = true;
         return true;
      } else {
         boolean wasAllowed = this.uploadAllowed;
         this.uploadAllowed = false;
         // Only the call that blocks uploads arms the timer, so later blocked calls don't restart
         // the hour. This branch always returns false.
         if(wasAllowed) {
            Timer timer = this.retryTimer;
            if(timer != null) {
               timer.cancel();
               this.retryTimer.purge();
            }

            // uploads are allowed again after an hour
            (this.retryTimer = new Timer()).schedule(new LogManager.ResetTimerTask(), 3600000L);
         }
         return this.uploadAllowed;
      }
   }

   /**
    * Runs once, an hour after canAttemptUpload blocks uploads, and restores both fields that
    * method and the export paths changed.
    */
   public class ResetTimerTask extends TimerTask {
      @Override
      public void run() {
         LogManager.this.uploadAllowed = true;
         LogManager.this.failedAttempts = 0;
         this.cancel();
      }
   }

   /**
    * Carries one batch from write(): the drained lines, plus whether to call open() afterwards and
    * whether to set the persistent error flag.
    */
   public class WriteLogTask implements Runnable {
      public boolean triggerUpload;
      public boolean markErrors;
      public List<String> lines;

      public WriteLogTask(List<String> lines, boolean triggerUpload, boolean markErrors) {
         super();
         this.triggerUpload = triggerUpload;
         this.markErrors = markErrors;
         this.lines = lines;
      }

      @Override
      public void run() {
         FileOutputStream stream = null;
         OutputStreamWriter writer = null;

         try {
            // Opens in append mode, so each batch adds to the lines already on disk.
            stream = new FileOutputStream(LogManager.this.config.logFile, true);
            writer = new OutputStreamWriter(stream, "UTF-8");
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            boolean written = false;

            try {
               // Past the size limit the lines are dropped, but written still becomes true, so the
               // error flag and the upload below still happen.
               if(!LogManager.this.sizeLimitReached) {
                  for(int i = 0; i < this.lines.size(); ++i) {
                     bufferedWriter.write(this.lines.get(i) + "\n");
                     // Counts characters plus one for the newline; for example, a 40-character
                     // entry adds 41.
                     LogManager.this.logSize += (long)(this.lines.get(i).length() + 1);
                  }
               }

               written = true;
            } catch (Exception e) {
               AbstractLogSink sink = LogManager.activeSink;
            } finally {
               try {
                  bufferedWriter.close();
               } catch (Exception e) {
               }
            }

            if(written) {
               if(this.markErrors) {
                  LogManager.this.setHasErrorInLogs(true);
               }

               if(this.triggerUpload) {
                  // open() runs on this worker thread and may queue UploadTask or only record a
                  // pending export.
                  LogManager.this.open();
               }
            }
         } catch (Exception e) {
            AbstractLogSink sink = LogManager.activeSink;
         } finally {
            if(stream != null) {
               try {
                  stream.close();
               } catch (Exception e) {
               }
            }

            if(writer != null) {
               try {
                  writer.close();
               } catch (Exception e) {
               }
            }
         }
      }
   }

   /**
    * Static, so it reaches the logger only through activeSink, which open() sets before queueing
    * it.
    */
   public static class UploadTask implements Runnable {
      @Override
      public void run() {
         AbstractLogSink sink = LogManager.activeSink;
         if(sink != null) {
            sink.flush();
         }

      }
   }

   /**
    * Queued by close(); it does what flush() does but on the network queue, and it updates only
    * failedAttempts, not the pending-export preference.
    */
   public class ExportTask implements Runnable {
      public boolean useExistingFile;

      public ExportTask(boolean useExistingFile) {
         super();
         this.useExistingFile = useExistingFile;
      }

      @Override
      public void run() {
         try {
            LogManager.this.exporting = true;
            boolean exported = LogManager.this.exportLogs(this.useExistingFile);
            // Re-initializes after the export because archiving, or configure() after a successful
            // upload, removed the device-info file.
            LogManager.this.initialize();
            LogManager.this.exporting = false;
            if(exported) {
               int level = LogLevel.INFO.level;
               LogManager.this.failedAttempts = 0;
            } else {
               int level = LogLevel.ERROR.level;
               ++LogManager.this.failedAttempts;
            }
         } catch (Exception e) {
            AbstractLogSink sink = LogManager.activeSink;
         }
      }
   }
}
