package app.telemetry;

/**
 * The permissions the host app's manifest must declare. The location group is met by coarse or
 * fine location.
 */
public final class RequiredPermissions {
    public static final String[] permissions = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission-group.LOCATION"
    };

    private RequiredPermissions() {
    }
}
