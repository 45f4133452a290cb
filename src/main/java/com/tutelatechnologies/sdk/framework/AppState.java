package com.tutelatechnologies.sdk.framework;

/**
 * Foreground/background state of the host app, as AppStateMonitor.backgroundState holds its code.
 */
public enum AppState {
    BACKGROUND(2),
    FOREGROUND(1),
    UNKNOWN(0);

    private final int code;

    AppState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The state whose code is given; UNKNOWN for any other code.
     */
    public static AppState ofState(int code) {
        for (AppState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return UNKNOWN;
    }

    /**
     * The name written into log lines.
     */
    public String asString() {
        return name();
    }
}
