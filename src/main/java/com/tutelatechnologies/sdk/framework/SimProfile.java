package com.tutelatechnologies.sdk.framework;

import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Phone property of one SIM: its slot, subscription and state.
 */
public class SimProfile {
    /**
     * SIM slot index (phone id).
     */
    public int slotIndex = 0;
    /**
     * MCC of the SIM, "-1" when there is none.
     */
    public String mcc = "-1";
    /**
     * MNC of the SIM, "-1" when there is none.
     */
    public String mnc = "-1";
    /**
     * Subscription id.
     */
    public int subscriptionId = -1;
    /**
     * Whether subscriptionId is a usable subscription id.
     */
    public boolean hasSubscriptionId = false;
    /**
     * SIM state (TelephonyManager.SIM_STATE_*; 5 is ready).
     */
    public int simState = 0;
    /**
     * Data-roaming setting: 1 on, 0 off, -1 unknown.
     */
    public int dataRoaming = -1;

    /**
     * Calls the TelephonyManager method of the given name that takes one int (a subscription id
     * or a slot), returning its result as text or null when the call is not possible.
     */
    public static String invokeIntMethod(TelephonyManager telephonyManager, String methodName, int id) {
        if (telephonyManager == null) {
            return null;
        }
        try {
            Method method = telephonyManager.getClass().getMethod(methodName, int.class);
            Object result = method.invoke(telephonyManager, id);
            return result == null ? null : String.valueOf(result);
        } catch (Exception e) {
            return null;
        }
    }
}
