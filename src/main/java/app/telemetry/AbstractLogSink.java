/*
 * Defines a log sink that is opened, configured, written to, flushed and closed, plus a final
 * helper that turns a throwable into stack-trace text before writing it.
 */
package app.telemetry;

import android.util.Log;

public abstract class AbstractLogSink {
	public abstract void open();
	public abstract void configure(boolean write, boolean logStackTrace);
	public abstract void write(int level, String tag, String msg, String err); 
	public abstract void flush();
	public abstract void close();
	
	public final void logThrowable(int logLevel, String tag, String msg, Throwable throwable) {
		
 		// A null throwable is written with an empty error string, so this path never passes null
 		// as err.
 		if (throwable == null) {
 			this.write(logLevel, tag, msg, "");
 		}
 		else {
 			this.write(logLevel, tag, msg, Log.getStackTraceString(throwable));
 		}
 	}
}
