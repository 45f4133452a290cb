package com.tutelatechnologies.sdk.framework;

/**
 * A unit of SDK work run by ScheduledTask.
 */
public interface Task {
    void execute();
}
