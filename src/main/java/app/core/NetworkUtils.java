/*
 * Static helpers that answer connectivity questions from the active network reported by
 * ConnectivityManager. Each connection check treats a missing or disconnected active network as
 * false, then narrows by network type. isFastConnected further classes mobile links by subtype
 * through isHighSpeedNetwork. isDataSaverActive combines a stored preference with
 * isMobileConnected to report whether data saving applies.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        // A null result from getActiveNetworkInfo counts as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * For example, Wi-Fi passes, while a connected mobile link on EDGE fails in
     * isHighSpeedNetwork.
     */
    public static boolean isFastConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && isHighSpeedNetwork(activeNetworkInfo.getType(),
                activeNetworkInfo.getSubtype());
    }
    public static boolean isMobileConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }
    public static boolean isWifiConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
    /**
     * The user_data_reduction_mode preference defaults to disabled. The value auto turns saving on
     * only while the active network is a connected mobile one, enabled always turns it on, and any
     * other value leaves it off.
     */
    public static boolean isDataSaverActive(Context context) {
        String dataSaving = Preferences.getString("user_data_reduction_mode", "disabled");

        return switch (dataSaving) {
            case "auto" -> isMobileConnected(context);
            case "enabled" -> true;
            default -> false;
        };
    }
    /**
     * Wi-Fi always counts as fast, and a mobile link counts as fast only for the subtypes in the
     * true branch below. Every other network type, such as Ethernet, counts as slow.
     */
    public static boolean isHighSpeedNetwork(int networkType, int networkSubType) {
        if(networkType == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if(networkType == ConnectivityManager.TYPE_MOBILE) {
            return switch(networkSubType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT, // 50-100 kbps
                        TelephonyManager.NETWORK_TYPE_CDMA, // 14-64 kbps
                        TelephonyManager.NETWORK_TYPE_EDGE, // 50-100 kbps
                        TelephonyManager.NETWORK_TYPE_GPRS, // 100 kbps
                        TelephonyManager.NETWORK_TYPE_IDEN // 25 kbps
                        -> false;
                case
                        TelephonyManager.NETWORK_TYPE_EVDO_0, // 400-1000 kbps
                        TelephonyManager.NETWORK_TYPE_EVDO_A, // 600-1400 kbps
                        TelephonyManager.NETWORK_TYPE_EHRPD, // 1-2 Mbps
                        TelephonyManager.NETWORK_TYPE_EVDO_B, // 5 Mbps
                        TelephonyManager.NETWORK_TYPE_HSPA, // 2-14 Mbps
                        TelephonyManager.NETWORK_TYPE_HSPAP, // 10-20 Mbps
                        TelephonyManager.NETWORK_TYPE_HSDPA, // 2-14 Mbps
                        TelephonyManager.NETWORK_TYPE_HSUPA, // 1-23 Mbps
                        TelephonyManager.NETWORK_TYPE_LTE, // 10+ Mbps
                        TelephonyManager.NETWORK_TYPE_UMTS // 400-7000 kbps
                        -> true;
                // Subtypes not listed in either branch, such as NETWORK_TYPE_UNKNOWN, are treated
                // as slow.
                default -> false;
            };
        } else {
            return false;
        }
    }

}
