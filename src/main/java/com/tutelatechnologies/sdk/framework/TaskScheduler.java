package com.tutelatechnologies.sdk.framework;

/**
 * The scheduler a ScheduledTask is made for; ScheduledTask does not keep it.
 */
public class TaskScheduler {
}
