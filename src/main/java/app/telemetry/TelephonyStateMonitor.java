package app.telemetry;

import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.OverrideNetworkType;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NrState;

import java.util.concurrent.Executor;

/**
 *
 * Handles the listening for the telephony state.
 *
 */
public class TelephonyStateMonitor extends MonitorBase {

	/**
	 * Responsible for handling service state changes.
	 */
	public static class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
		/**
		 * Constructor.
		 *
		 * @param owner to which they belong.
		 */
		public ServiceStateCallback(Host owner) {
			this.owner = owner;
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			ErrorReporter.logInfo(TAG, "Received Service State Info");
			// Owners are HostImpl instances of the monitor. Any other Host implementation makes
			// this cast throw.
			TelephonyStateMonitor s = ((HostImpl) owner).getOuter();
			// This is stored before the change check, so snapshots see the newest ServiceState
			// even when no connection update is sent.
			s.serviceState = serviceState;

			ConnectionType ctNow = ConnectionInformation2.getConnectivityState(s.context);
			// only report after the initial update and when the connection type differs from the current one
			if (!s.initialUpdate && ctNow != ConnectivityReceiver.lastConnectionType) {
				if (a1_2.isWifi(ctNow)) return;

				TestResult con = ConnectivityReceiver.createConnectionInfo(s.context, System.currentTimeMillis(), ctNow);
				ConnectivityReceiver.updateConnection(s.context, con);
			}

			// initialUpdate is shared with the cell location callback, so whichever callback fires
			// first clears it for both.
			s.initialUpdate = false;
		}

		// the associated owner
		public final Host owner;
	}

	/**
	 * Responsible for handling call state changes.
	 */
	public static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

		/**
		 * Constructor.
		 *
		 * @param owner to which they belong.
		 */
		public CallStateCallback(Host owner) {
			this.owner = owner;
		}

		@Override
		public void onCallStateChanged(int state) {
			ErrorReporter.logInfo(TAG, "Received Call State Info " + state);
			TelephonyStateMonitor s = ((HostImpl) owner).getOuter();
			// The raw platform call state int is kept as received.
			s.callState = state;
		}

		public final Host owner;
	}

	/**
	 * Responsible for checking the cell location changes.
	 */
	public static class CellLocationCallback extends TelephonyCallback implements TelephonyCallback.CellLocationListener {

		/**
		 * Constructor.
		 *
		 * @param owner to which they belong.
		 */
		public CellLocationCallback(Host owner) {
			this.owner = owner;
		}

		@Override
		public void onCellLocationChanged(CellLocation cellLocation) {
			ErrorReporter.logInfo(TAG, "Received Service State Info");

			TelephonyStateMonitor s = ((HostImpl) owner).getOuter();
			// nothing is reported for the initial update after starting to listen
			if (!s.initialUpdate) {
				ConnectionType ctNow = ConnectionInformation2.getConnectivityState(s.context);
				if (a1_2.isWifi(ctNow))
					return;
				TestResult con = ConnectivityReceiver.createConnectionInfo(s.context, System.currentTimeMillis(), ctNow);
				ConnectivityReceiver.updateConnection(s.context, con);
			}

			s.initialUpdate = false;

		}

		// the associated owner
		public final Host owner;
	}

	/**
	 * Responsible for fetching the display info.
	 */
	public static class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {

		/**
		 * Constructor.
		 *
		 * @param owner to which they belong.
		 */
		public DisplayInfoCallback(Host owner) {
			this.owner = owner;
		}

		@Override
		public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
			ErrorReporter.logInfo(TAG, "Received Display Info");

			Host h = owner;
			TelephonyStateMonitor s = ((HostImpl) h).getOuter();
			s.displayType = NetworkType.fromNetworkType(telephonyDisplayInfo.getNetworkType());
			s.networkType = OverrideNetworkType.fromOverrideNetworkType(telephonyDisplayInfo.getOverrideNetworkType());

			s.dataState = NrState.UNKNOWN;
			// dataState is CONNECTED only for an LTE display type with the NR_NSA override. Every
			// other combination gives UNKNOWN, which replaces the NOT_PERFORMED value set by
			// reset.
			if (s.displayType == NetworkType.LTE && s.networkType == OverrideNetworkType.NR_NSA)
				s.dataState = NrState.CONNECTED;

			// report the display change only for the current connection type
			if (a1_2.isMobile(ConnectivityReceiver.lastConnectionType)) {
				// The snapshot is taken after the fields above were updated, so it carries the new
				// display values.
				RadioStateSnapshot snapshot = s.getRadioState();
				EventRecorder.record(snapshot, true, SdkState.state);
			}
		}

		// the associated owner
		public final Host owner;
	}

	/**
	 * Responsible for safely ensuring that the code executes.
	 */
	public static class SafeExecutor implements Executor {
		@Override
		public void execute(Runnable runnable) {
			try {
				// The runnable runs on the calling thread. A throw from a callback goes to
				// CrashHandler instead of out of execute.
				runnable.run();
			} catch (AbstractMethodError e) {
				LogRegistry.dispatch(LogLevel.ERROR.level, "TUTelephonyManager", "AbstractMethodError in TelephonyCallback Runnable: " + e.getMessage(), null);
				CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
			} catch (Throwable e) {
				LogRegistry.dispatch(LogLevel.ERROR.level, "TUTelephonyManager", "Throwable in TelephonyCallback Runnable: " + e.getMessage(), null);
				CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
			}
		}
	}

	/**
	 * Gives the callbacks access to the monitor they belong to.
	 */
	public interface Host {}

	private class HostImpl implements Host {
		/**
		 * This lets the static callback classes reach their monitor through the Host they were
		 * given.
		 */
		TelephonyStateMonitor getOuter() {
			return TelephonyStateMonitor.this;
		}
	}

	@Override
	public void startListening() {
		TelephonyManager telephonyManager;
		Executor executor;
		try {
			telephonyManager = getTelephonyManager();
			executor = new SafeExecutor();
			// The service state and display info callbacks are always registered. The cell
			// location and call state callbacks are registered only when their checks pass.
			telephonyManager.registerTelephonyCallback(
					executor,
					serviceCallback);

			// Listen to Cell Location Changes
			if (a1_2.hasLocationPermission(context, true)) {
				telephonyManager.registerTelephonyCallback(
						executor,
						cellCallback);
				// a1_2.cellLocationListening records whether the cell callback was registered here, and
				// refreshCellCallback compares it with the current check.
				a1_2.cellLocationListening = true;
			}
			else{
				a1_2.cellLocationListening = false;
			}

			// Listen to call states
			if (a1_2.hasPhoneStatePermission(context))
				telephonyManager.registerTelephonyCallback(
						executor,
						callCallback);

			// Listen to display info for the LTE/5G state
			telephonyManager.registerTelephonyCallback(
					executor,
					displayCallback);

		} catch (SecurityException e) {
			// Permission and service failures are only logged, so callbacks registered before the
			// failure stay registered. Only other exceptions unregister everything.
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Start Telephony Callback Listener failed due to permission: " + e.getMessage(), e);
		} catch (TelephonyManagerException e) {
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Start Telephony Callback Listener failed due to service: " + e.getMessage(), e);
		} catch (Exception e) {
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Start Telephony Callback Listener failed: " + e.getMessage(), e);
			//ensure everything is killed
			stopListening();
		}
	}

	@Override
	public void stopListening() {
		TelephonyManager telephonyManager;
		try {
			telephonyManager = getTelephonyManager();
			// All four callbacks are unregistered even if some were never registered. They share
			// one try, so a throw from one skips the rest.
			telephonyManager.unregisterTelephonyCallback(
					serviceCallback);
			telephonyManager.unregisterTelephonyCallback(
					cellCallback);
			telephonyManager.unregisterTelephonyCallback(
					callCallback);
			telephonyManager.unregisterTelephonyCallback(
					displayCallback);

		} catch (Exception e) {
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Stop Telephony Callback Listener failed: " + e.getMessage(), e);
		}
	}

	@Override
	public void refresh() {
		boolean listenCell = a1_2.hasLocationPermission(context, true);
		// Registration changes only when the current check disagrees with the recorded a1_2.cellLocationListening
		// value.
		if (!(a1_2.cellLocationListening == listenCell)) {
			try {
				TelephonyManager telephonyManager = getTelephonyManager();
				if (listenCell) {
					// Listen to Cell Location Changes
					telephonyManager.registerTelephonyCallback(
							new SafeExecutor(),
							cellCallback);

				} else {
					telephonyManager.unregisterTelephonyCallback(cellCallback);
				}
				a1_2.cellLocationListening = listenCell;
			} catch (Exception e) {
				LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Register cellLocation TelephonyCallback failed: " + e.getMessage(), e);
			}
		}
	}



	@Override
	public OverrideNetworkType getNetworkStatus() {
		return networkType;
	}

	@Override
	public RadioStateSnapshot getRadioState() {
		// Each call builds a new RadioStateSnapshot from the fields as they are at that moment.
		return new RadioStateSnapshot(serviceState, dataState, networkType, displayType);
	}

	@Override
	public void release() {
		// initialUpdate and the registered callbacks are left unchanged.
		serviceState = null;
		networkType = OverrideNetworkType.UNKNOWN;
		displayType = NetworkType.UNKNOWN;
		dataState = NrState.NOT_PERFORMED;
		callState = 0;
		telephonyManager = null;
	}



	@Override
	public int getCallState() {
		return callState;
	}

	@Override
	public NrState getNrState() {
		return dataState;
	}

	@Override
	public ServiceState getServiceState() {
		return serviceState;
	}

	@Override
	public NetworkType getRadioTechnology() {
		return displayType;
	}

	// information on the service state
	public ServiceState serviceState = null;
	// represents the state of the network
	public OverrideNetworkType networkType = OverrideNetworkType.UNKNOWN;
	// represents the type of this network
	public NetworkType displayType = NetworkType.UNKNOWN;
	// represents the state of the data connection
	public NrState dataState = NrState.NOT_PERFORMED;
	// represents the state of a call
	public int callState = 0;
	// initial update
	public boolean initialUpdate = true;
	// host to be used for callbacks
	public Host host = new HostImpl();
	// object used for the callback of the service state
	public final ServiceStateCallback serviceCallback = new ServiceStateCallback(host);
	// object used for the callback of the cell location
	public final CellLocationCallback cellCallback = new CellLocationCallback(host);
	// object used for the callback of the call state
	public final CallStateCallback callCallback = new CallStateCallback(host);
	// object used for the callback of the display information
	public final DisplayInfoCallback displayCallback = new DisplayInfoCallback(host);

	// tag name of this class
	private static final String TAG = "TUTelephonyManager";
}
