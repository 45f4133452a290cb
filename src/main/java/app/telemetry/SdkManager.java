/*
 * Reads the device's SIM setup into this object: the constructor fetches the telephony service and
 * hands it to setTelephonyManager, which can be called again later to refresh the values. The
 * operator string gives a first country and network code. On API 24 and up, the default data and
 * voice subscriptions then fill in the counts, the slots and a SimProfile for the data SIM.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.SimProfile;

/**
 * The device's SIM configuration: active SIMs, the data and voice subscriptions and the phone
 * property of the SIM that carries data. Kept by PrefsStore.getSimConfiguration.
 */
@SuppressLint({"MissingPermission", "NewApi"})
public class SdkManager {
    public final Context context;
    public SimProfile phoneProperty = new SimProfile();
    /**
     * Number of active SIMs.
     */
    public int instanceCount = 1;
    /**
     * Number of active SIMs, at least 1.
     */
    public int sdkCount = 1;
    // Stays -1 below API 24, where no subscription is read.
    public int dataSubscriptionId = -1;
    public boolean multiSimSupported = false;
    // -1 when no active subscription matches the default data id; voiceSlot follows the same rule
    // for the voice id.
    public int dataSlot = -1;
    public int voiceSlot = -1;

    public SdkManager(Context context) {
        this.context = context;
        // A failed lookup leaves this null, so only the subscription part below can fill in the
        // profile.
        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception ignored) {
        }
        setTelephonyManager(telephonyManager);
    }

    /**
     * Reads the SIM configuration again through the given manager.
     */
    public void setTelephonyManager(TelephonyManager telephonyManager) {
        // A new profile is built on each call and published at the end, so no values carry over
        // from an earlier read.
        SimProfile property = new SimProfile();
        try {
            if (telephonyManager != null) {
                multiSimSupported = Build.VERSION.SDK_INT >= 23 && telephonyManager.getPhoneCount() > 1;
                property.simState = telephonyManager.getSimState();
                // the SIM operator needs no permission; the subscription below refines it
                String simOperator = telephonyManager.getSimOperator();
                // Splits the operator string after three digits, e.g. "310260" gives mcc "310" and
                // mnc "260", and "23415" gives "234" and "15".
                if (simOperator != null && simOperator.matches("[0-9]{5,6}")) {
                    property.mcc = simOperator.substring(0, 3);
                    property.mnc = simOperator.substring(3);
                }
            }
            if (Build.VERSION.SDK_INT >= 24) {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                dataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
                int voiceSubscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId();
                instanceCount = subscriptionManager.getActiveSubscriptionInfoCount();
                // With no active SIM, instanceCount is 0 but sdkCount stays 1.
                sdkCount = Math.max(1, instanceCount);
                SubscriptionInfo dataInfo = subscriptionManager.getActiveSubscriptionInfo(dataSubscriptionId);
                SubscriptionInfo voiceInfo = subscriptionManager.getActiveSubscriptionInfo(voiceSubscriptionId);
                dataSlot = dataInfo == null ? -1 : dataInfo.getSimSlotIndex();
                voiceSlot = voiceInfo == null ? -1 : voiceInfo.getSimSlotIndex();
                if (dataInfo != null) {
                    property.slotIndex = dataSlot;
                    property.subscriptionId = dataSubscriptionId;
                    property.hasSubscriptionId = true;
                    // The subscription's codes replace those from the operator string; they come
                    // from ints, so they are written with String.valueOf.
                    property.mcc = String.valueOf(dataInfo.getMcc());
                    property.mnc = String.valueOf(dataInfo.getMnc());
                    property.dataRoaming = dataInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE ? 1 : 0;
                    if (telephonyManager != null && Build.VERSION.SDK_INT >= 26) {
                        // The per-slot state replaces the device-wide state read above.
                        property.simState = telephonyManager.getSimState(dataSlot);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing subscription service, is logged. The profile is still
            // published with whatever was read before the failure.
            LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.WARNING.level, "TUSimConfiguration",
                    "Reading the SIM configuration failed: " + e.getMessage(), e);
        }
        phoneProperty = property;
    }
}
