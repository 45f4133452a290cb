package app.telemetry;

import com.tutelatechnologies.sdk.framework.o_2;
import com.tutelatechnologies.sdk.framework.q1_2;
import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * Stops the player. If stopping throws, the failure is logged and recorded by setting owner.d to
 * true.
 */
public class VideoStopTask implements Runnable {
    public final o_2 owner;
    public final q1_2 player;

    public VideoStopTask(o_2 owner, q1_2 player) {
        this.owner = owner;
        this.player = player;
    }

    @Override
    public void run() {
        try {
            this.player.e();
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TTQoSHelperFunctions", "Exception while stopping video: ", e);
            this.owner.d.set(true);
        }
    }
}
