/*
 * Holds copied settings as public mutable fields with no logic; every field starts at the Java
 * default, so label, token, host, path and entries are null until set.
 */
package com.tutelatechnologies.sdk.framework;

import java.util.List;

/**
 * Settings copied by SettingsSnapshot.
 */
public class SettingsSource {
    public boolean enabled;
    public boolean running;
    public String label;
    public int retryCount;
    public long timestampMs;
    public int mode;
    public int level;
    public String token;
    public int limitA;
    public int limitB;
    public int limitC;
    public int limitD;
    public int limitE;
    public int limitF;
    public int limitG;
    public String host;
    public String path;
    public int port;
    public List<String> entries;
}
