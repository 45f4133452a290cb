package app.telemetry;

import android.content.Context;

import java.io.File;

/**
 * Configuration of the SDK's own log (LogManager): where the log and the device file live, and
 * what the upload of the log archive sends and where. Only gpsVersion may be null.
 */
public class LogConfig {
    public Context context;
    public String deploymentKey;
    public String uploadUrl;
    public String sdkVersion;
    public String dbVersion;
    public String gpsVersion;
    public File logDirectory;
    public File logFile;
    public File deviceInfoFile;
}
