/*
 * Looks up per-slot radio facts on dual-SIM phones using Android's hidden SystemProperties class
 * and reflective TelephonyManager calls made through SimProfile. getSystemProperty is the shared
 * property reader. isMediatek decides which method and property names the two lookups try.
 * getNetworkType tries a per-slot call and then the slot's active subscription.
 * getNetworkOperatorMccMnc takes the slot's entry from the operator property.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.SimProfile;

import java.lang.reflect.Method;

/**
 * Dual-SIM lookups by slot, through system properties and per-subscription calls.
 */
@SuppressLint({"MissingPermission", "NewApi"})
public class PhoneProperty {

    /**
     * The value of a system property ("" when unset). Throws when properties cannot be read.
     */
    public static String getSystemProperty(String key) throws Exception {
        // Reached only through reflection because the class is hidden. Any lookup or call failure
        // is thrown to the caller.
        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
        Method get = systemProperties.getMethod("get", String.class);
        return (String) get.invoke(null, key);
    }

    /**
     * True on a MediaTek platform, whose dual-SIM properties differ.
     */
    public static boolean isMediatek() {
        try {
            // A non-empty value means that platform. Any failure to read it counts as false.
            return getSystemProperty("ro.mediatek.platform").length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The network type of the SIM in the given slot, 0 when unknown.
     */
    public static int getNetworkType(int slot, boolean mediatek) {
        try {
            // A null SdkState.context throws; the error is logged at INFO level and the result is
            // 0.
            Context context = SdkState.context;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mediatek) {
                // On that platform the slot index is passed directly. A null result falls through
                // to the subscription lookup.
                String type = SimProfile.invokeIntMethod(telephonyManager, "getNetworkTypeGemini", slot);
                if (type != null) {
                    return Integer.parseInt(type);
                }
            }
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // When no subscription is active in the slot, info is null and the result is 0.
            SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                String type = SimProfile.invokeIntMethod(telephonyManager, "getNetworkType", info.getSubscriptionId());
                if (type != null) {
                    return Integer.parseInt(type);
                }
            }
        } catch (Exception e) {
            LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.INFO.level, "TUPhoneProperty",
                    "Exception in get network type by slot", e);
        }
        // 0 matches TelephonyManager.NETWORK_TYPE_UNKNOWN.
        return 0;
    }

    /**
     * MCC and MNC of the network that the SIM of the phone property is on, from the
     * "gsm.operator.numeric" property ("-32768" each when unknown).
     */
    public static String[] getNetworkOperatorMccMnc(SimProfile phoneProperty, boolean mediatek) {
        String[] mccMnc = {"-32768", "-32768"};
        try {
            int slot = phoneProperty.slotIndex;
            String numeric = getSystemProperty("gsm.operator.numeric");
            // With "00101,00102" the value has two parts, so slot 1 takes "00102". A single entry
            // only covers slot 0, so higher slots read the second property, whose name depends on
            // the platform.
            String[] parts = numeric.split(",");
            if (parts.length > 1 && slot < parts.length) {
                numeric = parts[slot];
            } else if (slot > 0) {
                numeric = getSystemProperty(mediatek ? "gsm.operator.numeric.2" : "gsm.operator.numeric2");
            }
            numeric = numeric.trim();
            // Texts shorter than five characters leave both values at "-32768". Otherwise the
            // first three characters are the MCC and the rest the MNC, so "00102" gives "001" and
            // "02".
            if (numeric.length() >= 5) {
                mccMnc[0] = numeric.substring(0, 3);
                mccMnc[1] = numeric.substring(3);
            }
        } catch (Exception e) {
            LogRegistry.dispatch(com.tutelatechnologies.sdk.framework.LogLevel.INFO.level, "TUPhoneProperty",
                    "Exception in get operator by slot", e);
        }
        return mccMnc;
    }
}
