/*
 * Empty LogHandler; installing one in LogRegistry.handler turns on dispatch to ErrorReporter.
 */
package app.telemetry;

public class SdkLogHandler implements LogRegistry.LogHandler {
}
