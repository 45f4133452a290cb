package app.telemetry;

import com.tutelatechnologies.sdk.framework.VideoTestJob;
import com.tutelatechnologies.sdk.framework.VideoPlayer;
import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * Stops the player. If stopping throws, the failure is logged and recorded by setting owner.stopFailed to
 * true.
 */
public class VideoStopTask implements Runnable {
    public final VideoTestJob owner;
    public final VideoPlayer player;

    public VideoStopTask(VideoTestJob owner, VideoPlayer player) {
        this.owner = owner;
        this.player = player;
    }

    @Override
    public void run() {
        try {
            this.player.stop();
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TTQoSHelperFunctions", "Exception while stopping video: ", e);
            this.owner.stopFailed.set(true);
        }
    }
}
