/*
 * Holds static logging hooks: a name-keyed map of sinks, an optional handler and a config. Its
 * helpers route exceptions and messages to ErrorReporter.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class LogRegistry {
	public static interface LogHandler  {
	}

	public static void logException(String tag, Exception exception, String message) {
		// The exception type is matched on its class-name text. A DeadSystemException is logged as
		// a warning with its stack trace appended, and any other exception is reported at error
		// level.
		if (exception.getClass().toString().contains("DeadSystemException")) {
			StringBuilder sb = util.MessageBuilder.build("DeadSystemException thrown: ", message);
			sb.append(Arrays.toString(exception.getStackTrace()));
			dispatch(LogLevel.WARNING.level, tag, sb.toString(), exception);
		}
		else {
			ErrorReporter.report(exception, util.MessageBuilder.build("Exception thrown: ", message), LogLevel.ERROR.level, tag, exception);
		}
	}

	public static LogConfig sink = null;
	public static LogHandler handler = null;
	
	public static final Map<String,AbstractLogSink> loggers = new HashMap<String, AbstractLogSink>();
	
	public static AbstractLogSink getLogger(String name) {
		AbstractLogSink l = null;
		// A null or empty name returns null without touching the map; an unknown name also yields
		// null.
		if (name != null && !name.isEmpty()) {
			l = loggers.get(name);
		}
		
		return l;
	}
	
	public static void dispatch(int level, String tag, String message, Throwable ex) {
		// Reporting happens only while a handler is installed. The handler is only null-checked;
		// ErrorReporter does the logging.
		LogHandler handler = LogRegistry.handler;
		if (handler != null) {
			ErrorReporter.logException(level, tag, message, ex);
		}
	}
}
