package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.WifiBandSupport;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.List;

/**
 *
 * Gateway to the WifiManager for reading the state of the Wifi.
 *
 */
public class WifiStateManager{

	/**
	 *
	 * Gets the instance based on the context.
	 *
	 * @param context for the SDK.
	 * @return The Wifi manager.
	 */
	@SuppressLint("WifiManagerPotentialLeak")
	public static WifiStateManager getInstance(Context context) {
		// On a first call with a null Context, the instance has no WifiManager, so isAvailable
		// returns false.
		if (instance == null) {
			instance = new WifiStateManager();
		}

		if (context == null) {
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUWifiManager", "null Context passed to getInstance", null);
			return instance;
		}

		try {
			// The WifiManager is fetched again when an exception cleared it or when the Context
			// hash differs from the one last seen.
			if (instance.wifiManager == null || instance.contextHash != context.hashCode()) {
				instance.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}
			instance.contextHash = context.hashCode();

			if (Build.VERSION.SDK_INT >= 31) {
				if (instance.networkCallback == null) {
					// FLAG_INCLUDE_LOCATION_INFO asks the platform not to redact
					// location-sensitive fields in the WifiInfo this callback receives.
					instance.networkCallback = new ConnectivityManager.NetworkCallback
							(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
						@Override
						public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
							TransportInfo transportInfo = networkCapabilities.getTransportInfo();

							// Non-Wifi transport info is ignored, so wifiInfo keeps the last Wifi
							// value.
							if (!(transportInfo instanceof WifiInfo))
								return;

							WifiInfo info = (WifiInfo) transportInfo;
							instance.wifiInfo = info;
						}
					};
				}
				if (instance.connectivityManager == null)
					instance.connectivityManager = context.getSystemService(ConnectivityManager.class);
				// the callback is registered only once
				if (!instance.callbackRegistered) {
					NetworkRequest request = new NetworkRequest.Builder()
							.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
							.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
							.build();

					instance.connectivityManager.registerNetworkCallback(
							request,
							instance.networkCallback);
					// This is set only after registration succeeds, so a failed attempt is retried
					// on the next getInstance call.
					instance.callbackRegistered = true;
				}
			}
		} catch (Exception e) {
			// Failures are logged and the instance is still returned, possibly without a
			// WifiManager or a callback.
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUWifiManager", "Exception in TUWifimanager.getInstance() " + e.getMessage(), e);
		}
		return instance;
	}

	/**
	 *
	 * @return true if available and false if not available.
	 */
	public boolean isAvailable(){
		return wifiManager != null;
	}

	/**
	 *
	 * @return true if the Wi-Fi radio is on.
	 */
	public boolean isWifiEnabled(){
		return wifiManager != null && wifiManager.isWifiEnabled();
	}


	/**
	 *
	 * The bands are in the following order 2.4 Ghz, 5 Ghz, 6 Ghz, 60 Ghz.
	 * <p>
	 * @return a string of the supported bands.
	 * @throws WifiManagerException Error message thrown if the supported bands were not found or failed to be found.
	 */
	@SuppressLint("DefaultLocale")
	public String getSupportedBands() throws WifiManagerException {
		// Wifi Manager may not be available to obtain supported bands
		int[] bands = new int[]{
				(WifiBandSupport.NOT_PERFORMED).getCode(),
				(WifiBandSupport.NOT_PERFORMED).getCode(),
				(WifiBandSupport.NOT_PERFORMED).getCode(),
				(WifiBandSupport.NOT_PERFORMED).getCode()
		};

		//Build doesn't have API to obtain band support until Lollipop
		if (Build.VERSION.SDK_INT < 21)
			return a1_2.formatIntArray(bands);

		try {
			// Entries that are not checked keep NOT_PERFORMED. API 21 to 29 fill only the 5 GHz
			// entry, API 30 adds 6 GHz, and API 31 and above fill all four.
			bands[1] = wifiManager.is5GHzBandSupported() ? (WifiBandSupport.SUPPORTED).getCode() : (WifiBandSupport.UNSUPPORTED).getCode();

			//6Ghz support must be checked on API 30+
			if (Build.VERSION.SDK_INT >= 30) {
				bands[2] = wifiManager.is6GHzBandSupported() ? (WifiBandSupport.SUPPORTED).getCode() : (WifiBandSupport.UNSUPPORTED).getCode();
			} else {
				return a1_2.formatIntArray(bands);
			}
			//other GHz values must be checked on API 31+
			if (Build.VERSION.SDK_INT > 30) {
				if (wifiManager.is24GHzBandSupported()) {
					bands[0] = (WifiBandSupport.SUPPORTED).getCode();
				} else {
					bands[0] = (WifiBandSupport.UNSUPPORTED).getCode();
				}
				if (wifiManager.is60GHzBandSupported()) {
					bands[3] = (WifiBandSupport.SUPPORTED).getCode();
				} else {
					bands[3] = (WifiBandSupport.UNSUPPORTED).getCode();
				}
			}
		} catch (NullPointerException e) {
			// A null wifiManager ends up here and stays null until getInstance fetches it again.
			throw new WifiManagerException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
		} catch (Exception e) {
			// Clearing the manager makes isAvailable return false and lets the next getInstance
			// call fetch a new one.
			wifiManager = null;
			if (e.getClass().toString().contains("DeadSystemException"))
				throw new WifiManagerException("DeadSystemException was thrown by TUWifimanager.");
			else
				throw new WifiManagerException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
		}

		return a1_2.formatIntArray(bands);
	}

	/**
	 *
	 * Checks to see if the 6Ghz Band is supported.
	 *
	 * @return true or false if the 6Ghz wifi band is supported or not.
	 * @throws WifiManagerException error message thrown if the information was not able to be retrieved properly.
	 */
	public boolean is6GHzSupported() throws WifiManagerException {
		// Wifi Manager may not be available to obtain supported bands
		try {
			return wifiManager.is6GHzBandSupported();
		} catch (NullPointerException e) {
			throw new WifiManagerException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
		} catch (Exception e) {
			wifiManager = null;
			if (e.getClass().toString().contains("DeadSystemException"))
				throw new WifiManagerException("DeadSystemException was thrown by TUWifimanager.");
			else
				throw new WifiManagerException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
		}
	}

	/**
	 *
	 * Gets the connection information for the internal wifi.
	 *
	 * @return connection information
	 * @throws WifiManagerException error message thrown if the information was not able to be retrieved properly.
	 */
	public WifiInfo getConnectionInfo() throws WifiManagerException {
		try {
			// The check short-circuits, so the API 31 method is never called on older versions.
			// There, or without STA concurrency for local-only connections, the WifiManager is
			// asked directly.
			if (Build.VERSION.SDK_INT < 31 || !wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported()) {
				return wifiManager.getConnectionInfo();
			}

			// This is the value captured by the network callback, which is null until the first
			// Wifi capabilities change arrives.
			return wifiInfo;
		} catch (NullPointerException e) {
			throw new WifiManagerException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
		} catch (Exception e) {
			wifiManager = null;
			if (e.getClass().toString().contains("DeadSystemException"))
				throw new WifiManagerException("DeadSystemException was thrown by TUWifimanager.");
			else
				throw new WifiManagerException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
		}
	}

	/**
	 *
	 * Gets the scan results of any wifis found within hearing range.
	 *
	 * @return a list of ScanResults for all wifi access points seen.
	 * @throws WifiManagerException error message thrown if the information was not able to be retrieved properly.
	 */
	public List<ScanResult> getScanResults() throws WifiManagerException {
		try {
			return wifiManager.getScanResults();

		} catch (NullPointerException e) {
			throw new WifiManagerException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
		} catch (Exception e) {
			wifiManager = null;
			if (e.getClass().toString().contains("DeadSystemException"))
				throw new WifiManagerException("DeadSystemException was thrown by TUWifimanager.");
			else
				throw new WifiManagerException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
		}
	}

	public static WifiStateManager instance;

	public WifiManager wifiManager;
	// hash of the context the WifiManager was obtained from
	public int contextHash = 0;

	public ConnectivityManager connectivityManager = null;
	// the network callback that tracks the current WifiInfo
	public ConnectivityManager.NetworkCallback networkCallback = null;
	/**
	 * The current WifiInfo as reported by the most recent network callback.
	 * It is null until a WifiInfo has been received.
	 */
	public WifiInfo wifiInfo = null;
	public boolean callbackRegistered = false;

}
