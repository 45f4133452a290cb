/*
 * A constructor takes an API key and options and stores neither.
 */
package app.telemetry;

public class TestRequest {
    public TestRequest(String apiKey, RequestOptions options) {
    }
}
