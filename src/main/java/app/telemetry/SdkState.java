/*
 * Keeps SDK state in static fields shared by every component: lifecycle and reporting flags, the
 * context, database, timers, executors, and the latest connection and test values. Lazy getters
 * create the helper, recorder, poll timer and worker executor on first use. Only getDatabase and
 * getWorkerExecutor hold a lock while doing so. Worker threads come from NamedThreadFactory, which
 * numbers each thread and attaches the shared crash handler.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.R$id;

import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrBearerStatus;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.SdkConfig;
import com.tutelatechnologies.sdk.framework.SdkHelper;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SdkState {
	public static SdkHelper helper;

	public static boolean enabled = false;
	// ErrorReporter logs only while set (set when the service runs).
	public static volatile boolean reportingEnabled = false;
	public static volatile boolean archivingInProgress = false;
	public static Context context;

	public static GoogleLocationService eventLog;
	public static DscUpdateManager listener = null;

	public static double distance = -32768;

	public static SQLiteDatabase database;

	public static volatile ExecutorService backgroundExecutor = null;
	public static volatile boolean stopping = false;
	public static volatile boolean recording = false;
	public static SdkConfig config;
	public static volatile AppStateMonitor recorder = null;
	public static volatile Timer pollTimer = new Timer();
	public static volatile BroadcastReceiver receiver = null;
	public static volatile ExecutorService workerExecutor = null;

	public static volatile boolean ready = false;
	public static volatile int state;
	public static ConnectionType connectionType = ConnectionType.UNKNOWN;
	public static NetworkType radioType = NetworkType.UNKNOWN;
	public static RadioTechnology mobileType = RadioTechnology.UNKNOWN;
	public static int testState = NrBearerStatus.NOT_PERFORMED.getCode();
	public static int sampleCount = -1;
	public static int[] timeouts = { -16384, -16384 };
	public static String sessionId = "";
	public static int lastResult = -1;
	public static String lastEvent = "";
	public static String lastStatus = "";
	public static long startTime = 0;
	public static long lastTime = 0;
	public static int phase = -1;
	public static int lastSignal = -16384;
	// "mcc|mnc" of the serving cell, written by the passive snapshot; read by findNrCellInfo.
	public static String registeredPlmn;
	public static long lastDownload = 0;
	public static long lastUpload = 0;
	public static boolean running = false;
	public static boolean paused = false;
	public static Timer timer = new Timer();
	public static long lastCheck = -16384;

	public static long lastLocationTime = -32768L;
    public static long lastNetworkTime = -32768L;
    public static long lastCheckpoint = -32768L;
    public static boolean initialized = false;
	public static int errorCount = 0;

	/**
	 * Guards the check-and-reopen of the database in getDatabase.
	 */
	public static final Object lock = new Object();

	/**
	 * Creates a new Timer when the field has been set to null; otherwise it returns the existing
	 * one.
	 */
	public static Timer getPollTimer() {
		if (pollTimer == null) {
			pollTimer = new Timer();
		}

		return pollTimer;
	}

	public static SdkHelper getHelper() {
		if (helper == null) {
			helper = new SdkHelper();
		}

		return helper;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Under the lock, a null or closed database triggers R$id.k(true). The method then returns
	 * whatever database holds afterwards and never assigns the field itself.
	 */
	public static SQLiteDatabase getDatabase() {
		synchronized (lock) {
			if (database == null || !database.isOpen()) {
				R$id.k(true);
			}
			return database;
		}
	}

	public static AppStateMonitor getRecorder() {
		if (recorder == null) {
			recorder = new AppStateMonitor();
		}

		return recorder;
	}

	/**
	 * Class-level synchronization makes the check and the creation one step. A shut-down executor
	 * is replaced with a new single-thread executor, so work submitted later runs on a fresh TUGen
	 * thread.
	 */
	public static synchronized ExecutorService getWorkerExecutor() {
		if (workerExecutor == null || workerExecutor.isShutdown()) {
			workerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUGen"));
		}
		return workerExecutor;
	}

	/**
	 * Recording a checkpoint also puts lastLocationTime back to its initial -32768.
	 */
	public static void setCheckpoint(long abs) {
		SdkState.lastLocationTime = -32768;
		SdkState.lastCheckpoint = abs;
	}

	public static class NamedThreadFactory implements ThreadFactory {
		/**
		 * The counter goes up with each thread created, so the prefix TUGen yields TUGen-0, then
		 * TUGen-1, and so on.
		 */
		public int threadCounter = 0;
		public String namePrefix;

		public NamedThreadFactory(String namePrefix) {
			this.namePrefix = namePrefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, namePrefix + "-" + threadCounter++);
			// Uncaught exceptions on each worker thread go to the shared CrashHandler instance.
			t.setUncaughtExceptionHandler(CrashHandler.getInstance());
			return t;
		}
	}
}
