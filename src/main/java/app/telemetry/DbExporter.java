/*
 * Exports collected data off the device. startExport runs ExportRunnable on a new thread, which
 * calls runExport. runExport builds or checks a temp archive named TEMPZIP.zip in the app files
 * directory, copies it to a name made from the token and a timestamp, and passes that copy to
 * FileUploader. runExport reports back through a Bundle of boolean flags. ExportRunnable reads
 * those flags, clears the given database when DB_CLEAR_REQUEST_Flag is set, and then
 * broadcastExportResult sends the outcome as a local broadcast. Every early return and catch in
 * runExport calls a1_2.deleteTempFiles.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.tutelatechnologies.sdk.framework.DatabaseController;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <pre>
 *  The DbExporter is responsible for exporting and uploading the contents
 * of the database. Starts a thread to perform actual work (zipping,
 * uploading, and copy->delete) and will cleanup any left over temp files.
 *
 */
public final class DbExporter {

    /**
     * <pre>
     * Starts the exportDB thread.
     *
     */
    public static void startExport(final Context context, final String token, final SQLiteDatabase db, final String knvpString, final boolean isManualExport) {
        // Only InternalError and OutOfMemoryError raised while creating or starting the thread are
        // caught and logged, so in those cases no export runs and nothing is broadcast.
        try {
            final Thread exportDBThread = new Thread(new ExportRunnable(new ExportArgs(context, token, db, knvpString, isManualExport)));
            exportDBThread.start();
        } catch (final InternalError e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUExportDB", "InternalError while starting exportDB thread.", null);
        } catch (final OutOfMemoryError e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUExportDB", "OOM while starting exportDB thread.", null);
        }
    }

    /**
     * <pre>
     * Performs zip, upload, and cleanup tasks. Uses a bundle to keep
     * track of the following flags:
     *  Export_Result_Flag: true if export is ok. false otherwise.
     *      CONNECTIVITY_ISSUE_Flag: true if there is a problem with connectivity.
     *      DB_CLEAR_REQUEST_Flag: true if db should delete all its items.
     * 
     * return the bundle.
     *
     */
    public static Bundle runExport(final Context context, final String token, final String knvpString, final boolean checkForDups, final long dbDay) {
        // Keys that are never set read back as false through getBoolean defaults, so an empty
        // Bundle means no export and no database clear.
        final Bundle result = new Bundle();
        boolean exportResult = false;
        ZipInputStream zipInputStream = null;
        
        try {
            // Seconds since the epoch: for example, 1500 ms gives "1".
            final String zipSdTime = Long.toString(System.currentTimeMillis() / 1000L);
            final File dbFile = new File(context.getFilesDir() + "/TEMPZIP.zip");

            if (checkForDups) {
                try {
                    if (a1_2.isArchiveInvalid(context, dbFile)) {
                        a1_2.deleteTempFiles(context, null);
                        return result;
                    }
                    // The stream is closed in the finally block. It is still null there if the
                    // method returned at the validity check, which is before the stream is opened.
                    zipInputStream = new ZipInputStream(new FileInputStream(dbFile));
                    // getNextEntry returns null for an archive with no entries, so getName throws,
                    // and the catch below deletes temp files and returns the empty result.
                    final ZipEntry entry = zipInputStream.getNextEntry();
                    final String zipFileName = entry.getName();
                    if (zipFileName.contains("TNData_")) {
                        // For an entry named "TNData_5.sqlite", the start is just after the prefix
                        // and the end is at ".sqlite", which parses to 5. With dbDay 6, the
                        // archive is dropped. A name without ".sqlite" gives an end index of -1,
                        // and substring throws into the catch.
                        final int sqliteStartIndex = zipFileName.lastIndexOf("TNData_") + "TNData_".length();
                        final int sqliteEndIndex = zipFileName.lastIndexOf(".sqlite");
                        final long previousDB = Long.parseLong(zipFileName.substring(sqliteStartIndex, sqliteEndIndex));
                        // An archived DB from a day before dbDay is dropped instead of exported.
                        if (previousDB < dbDay) {
                            LogRegistry.dispatch(LogLevel.DEBUG.level, "TUExportDB", "Duplicate DB file detected in archive #2", null);
                            a1_2.deleteTempFiles(context, null);
                            return result;
                        }
                    }
                } catch (final Exception dupCheckException) {
                    a1_2.deleteTempFiles(context, null);
                    return result;
                } finally {
                    a1_2.closeQuietly(zipInputStream);
                }
            } else {
                a1_2.createArchive(context, token, dbDay);
            }

            if (dbFile.exists() && dbFile.isFile()) {
                // For token "abc" and zipSdTime "1", the copy is named "abc_1.zip" in the files
                // directory.
                final String zipFileName = context.getFilesDir() + "/" + token + "_" + zipSdTime + ".zip";
                final File tarZipFile = new File(zipFileName);
                final boolean zipOk = a1_2.copyArchive(dbFile, tarZipFile);

                // Uploading requires that the copy reported success and that the target exists and
                // is non-empty. Otherwise only the temp files are deleted and the Bundle stays
                // empty.
                if (zipOk && tarZipFile.exists() && tarZipFile.length() != 0L) {
                    exportResult = FileUploader.uploadFile(context, token, knvpString, tarZipFile, false);

                    if (exportResult) {
                        if (!a1_2.deleteTempFiles(context, null)) {
                            LogRegistry.dispatch(LogLevel.WARNING.level, "TUExportDB", "Could not delete dbFile 2)", null);
                        }
                    } else {
                        // A failed upload is reported as a connectivity issue, and the cleanup
                        // call here is given the TEMPZIP path instead of null.
                        result.putBoolean("CONNECTIVITY_ISSUE_Flag", true);
                        if (!a1_2.deleteTempFiles(context, dbFile.getAbsolutePath())) {
                            LogRegistry.dispatch(LogLevel.WARNING.level, "TUExportDB", "Could not delete temp files 3", null);
                        }
                    }
                    result.putBoolean("Export_Result_Flag", exportResult);
                    // Set whether or not the upload succeeded, once a non-empty copy reached the
                    // upload step.
                    result.putBoolean("DB_CLEAR_REQUEST_Flag", true);
                } else {
                    a1_2.deleteTempFiles(context, null);
                }
            } else {
                a1_2.deleteTempFiles(context, null);
            }
        } catch (final Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUExportDB", "Exception during Exporting files: " + e.getMessage(), e);
            try {
                if (!a1_2.deleteTempFiles(context, null)) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUExportDB", "Could not delete temp files 4", null);
                }
            } catch (final Exception finalException) {
                LogRegistry.dispatch(LogLevel.ERROR.level, "TUExportDB", "Could not delete temp files 5.", finalException);
            }
            // Export_Result_Flag is left unset on this path, so it reads as false.
            // DB_CLEAR_REQUEST_Flag is true only if the upload had already succeeded before the
            // exception.
            result.putBoolean("CONNECTIVITY_ISSUE_Flag", true);
            result.putBoolean("DB_CLEAR_REQUEST_Flag", exportResult);
        }
        return result;
    }

    /**
     * <pre>
     * Emits a broadcast intent with the export result.
     *
     */
    public static void broadcastExportResult(final Context context, final Boolean exportResult, final Boolean dbClearRequest) {
        try {

	        if (exportResult) {
		        // exportPending is cleared only on success; a failed export leaves it as it was.
		        DatabaseController.exportPending = false;
	        }

            // Unboxes the two Boolean arguments into primitives for the Intent extras.
            final boolean exportResultValue = exportResult;
            final boolean dbClearRequestValue = dbClearRequest;
            final Intent exportDBBroadcastIntent = new Intent();
            exportDBBroadcastIntent.setAction("tusdk_6");
            exportDBBroadcastIntent.putExtra("tusdk_3", exportResultValue);
            exportDBBroadcastIntent.putExtra("tusdk_4", dbClearRequestValue);
            LocalBroadcaster.getInstance(context).sendBroadcast(exportDBBroadcastIntent);
        } catch (final Exception exception) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUExportDB", "Warning: " + exception.getMessage(), exception);
        }
    }

    /**
     * Runnable that drives one export on its own thread, using the fields of its ExportArgs.
     */
    public static class ExportRunnable implements Runnable {
	    public ExportArgs params;

	    public ExportRunnable(ExportArgs arg) {
		    params = arg;
	    }

	    @Override
	    public void run() {

		    try {
			    // checkForDups is false and dbDay is 0, so runExport always takes the
			    // createArchive branch and skips the duplicate check.
			    final Bundle exportResult = DbExporter.runExport(params.context,
					    params.token, params.knvpString, false, 0L);

			    // The database is cleared and DatabaseState reset only when requested. If clearing
			    // fails, the error is logged and the broadcast is still sent.
			    if (exportResult.getBoolean("DB_CLEAR_REQUEST_Flag", false)) {
				    try {
					    DatabaseController.clearDatabase(params.db, true);
					    DatabaseState.reset();
				    } catch (final Exception dbOperationException) {
					    LogRegistry.dispatch(LogLevel.ERROR.level, "TUExportDB", "Cannot clear DB after manual export attempt", dbOperationException);
				    }
			    }
			    DbExporter.broadcastExportResult(params.context, exportResult.getBoolean("Export_Result_Flag", false), exportResult.getBoolean("DB_CLEAR_REQUEST_Flag", false));
		    } catch (final Exception exportException) {
			    LogRegistry.dispatch(LogLevel.ERROR.level, "TUExportDB", "Exception during manual export(ExportDBRunnable).", exportException);
		    }
	    }
    }
}
