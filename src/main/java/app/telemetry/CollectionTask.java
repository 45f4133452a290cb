package app.telemetry;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.EventType;
import com.tutelatechnologies.sdk.framework.f_2;

import java.util.TimerTask;

/**
 *
 * This class is responsible for running the test to get
 * the parameters used for collecting different types of samples.
 *
 */
public class CollectionTask extends TimerTask {

	/**
	 * Constructor
	 *
	 * @param throughputEnabled true if the throughput exam is enabled.
	 * @param serverResponseEnabled true if the server response exam is enabled.
	 * @param passiveEnabled true if the passive exam is enabled.
	 * @param videoEnabled true if video exam is enabled.
	 */
	public CollectionTask(final boolean throughputEnabled,
						 final boolean serverResponseEnabled,
						 final boolean passiveEnabled,
						 final boolean videoEnabled) {
		super();
		this.throughputEnabled = throughputEnabled;
		this.serverResponseEnabled = serverResponseEnabled;
		this.passiveEnabled = passiveEnabled;
		this.videoEnabled = videoEnabled;
	}

	@Override
	public void run() {
		try {
			// counters start again if they reach a constant
			if (f_2.throughputTicks == 2147483646) {
				// Resetting one below Integer.MAX_VALUE keeps the increment at the end of run from
				// overflowing into a negative count, which would break the modulo checks.
				f_2.throughputTicks = 0;
			}
			if (f_2.serverResponseTicks == 2147483646) {
				f_2.serverResponseTicks = 0;
			}
			if (f_2.videoTicks == 2147483646) {
				f_2.videoTicks = 0;
			}
			if (f_2.passiveTicks == 2147483646) {
				f_2.passiveTicks = 0;
			}

			// if the enabled flags for two types of test are both true,
			// the first flag will be served first
			if (throughputEnabled && (f_2.throughputTicks % f_2.throughputInterval) == 0) {
				// If this interval is zero, the next modulo throws ArithmeticException. The catch
				// below logs it, and that tick's increments are skipped.
				f_2.throughputInterval =
						a1_2.randomInterval(SdkState.getHelper().throughputMin, SdkState.getHelper().throughputMax);
				// Setting the counter to the new interval makes the exam fire again after exactly
				// that many ticks. With r = 5, the counter is 6 after this run and reaches 10 on
				// the fifth tick.
				f_2.throughputTicks = f_2.throughputInterval;
				f_2.runTest(true, false, 0, EventType.OnThroughputTimer);
			}
			else if (serverResponseEnabled && (f_2.serverResponseTicks % f_2.serverResponseInterval) == 0) {
				f_2.serverResponseInterval =
						a1_2.randomInterval(SdkState.getHelper().serverResponseMin, SdkState.getHelper().serverResponseMax);
				f_2.serverResponseTicks = f_2.serverResponseInterval;
				f_2.runTest(false, false, 0, EventType.OnServerResponseTimer);
			}
			else if (passiveEnabled && (f_2.passiveTicks % f_2.passiveInterval) == 0) {
				f_2.passiveInterval =
						a1_2.randomInterval(SdkState.getHelper().passiveMin, SdkState.getHelper().passiveMax);
				f_2.passiveTicks = f_2.passiveInterval;
				f_2.runTest(false, false, 0, EventType.OnPassiveTimer);
			}

			// Video sits outside the else-if chain, so it can run in the same tick as another
			// exam. Its interval f_2.videoInterval is never reassigned here.
			if (videoEnabled && (f_2.videoTicks % f_2.videoInterval) == 0) {
				f_2.videoTicks = f_2.videoInterval;
				f_2.runTest(false, true, 0, EventType.VideoStart);
			}

			// Every counter advances on each tick, whether or not its exam is enabled.
			f_2.throughputTicks++;
			f_2.serverResponseTicks++;
			f_2.videoTicks++;
			f_2.passiveTicks++;
		} catch (Exception throwable) {
			ErrorReporter.logThrowable("AutomatedCollection", "Error inside data collection loop", throwable);
		}
	}

	// whether the throughput exam is enabled
	public final boolean throughputEnabled;
	// whether the server response exam is enabled
	public final boolean serverResponseEnabled;
	// whether the passive exam is enabled
	public final boolean passiveEnabled;
	// whether the video exam is enabled
	public final boolean videoEnabled;
}
