package app.telemetry;

/**
 * Options of a TestRequest. The request takes them but reads none, and the SDK passes null.
 */
public class RequestOptions {
}
