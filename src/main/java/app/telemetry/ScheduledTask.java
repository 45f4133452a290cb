/*
 * Wraps a Task as a Runnable whose run executes the task, so it can be handed to a thread or
 * executor.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.Task;
import com.tutelatechnologies.sdk.framework.TaskScheduler;

public class ScheduledTask implements Runnable {

    public final Task task;

    public ScheduledTask(TaskScheduler scheduler, Task t)
    {
        this.task = t;
    }

    @Override
    public void run()
    {
        task.execute();
    }
}
