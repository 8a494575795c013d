/*
 * Toggles and inspects mobile data. toggleMobileData flips the current state, picking by API level
 * between a root shell command and a call to the hidden setMobileDataEnabled on
 * ConnectivityManager's internal service object. The read methods query ConnectivityManager and
 * TelephonyManager on each call and keep no state. getActiveNetworkType joins the connection check
 * with getNetworkGeneration to give one code.
 */
package com.lanvinix.java;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvinix.core.Constants;
import com.lanvinix.core.RootChecker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MobileDataManager {

    /**
     * Issues the opposite of the current mobile-data state through a root shell. It returns true
     * once the command call returns without throwing, and false after any exception.
     */
    private boolean toggleMobileDataViaSvc(Context context) {
        boolean status = false;
        try {
            // Connected counts as on here, so a connected link is disabled and anything else is
            // enabled.
            if (isMobileDataConnected(context))
                RootChecker.runSuCommand("svc data disable\n");
            else
                RootChecker.runSuCommand("svc data enable\n");
            status = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Reaches the private mService field of ConnectivityManager and invokes setMobileDataEnabled
     * on it with the negation of the mobile network's connected state. Any failure along the way,
     * such as a missing field or method, is caught and gives false.
     */
    private boolean toggleMobileDataViaReflection(Context context) {
        try {
            ConnectivityManager conman = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Class conmanClass = Class.forName(conman.getClass().getName());
            Field iConnectivityManagerField = conmanClass
                    .getDeclaredField("mService");
            // Both the field and the method are non-public, so access checks must be switched off
            // before use.
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField
                    .get(conman);
            Class iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);

            NetworkInfo mobileInfo = conman
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean mobileConnected = mobileInfo
                    .isConnected();
            if (mobileConnected)
                setMobileDataEnabledMethod.invoke(iConnectivityManager, false);
            else
                setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
            return true;
        } catch (Exception e) {
            Log.e("", "Error Mobile Data On Off");
            e.printStackTrace();
        }
        return false;
    }

    // From API 21 on the svc shell command is used; below that the hidden setMobileDataEnabled method.
    public boolean toggleMobileData(Context context) {
        if (Constants.apiLevel >= 21)
            return toggleMobileDataViaSvc(context);
        else
            return toggleMobileDataViaReflection(context);
    }

    /**
     * Maps the telephony network type to its generation. For example, EDGE gives 2, HSPA gives 3
     * and LTE gives 4. Types not listed, unknown included, leave 0.
     */
    public int getNetworkGeneration(Context context) {
        int generation = 0;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                generation = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                generation = 3;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                generation = 4;
                break;
        }
        return generation;
    }

    public boolean isMobileDataConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo returns null for a type the device does not support, such as mobile on a
        // Wi-Fi-only tablet.
        return mobile != null && mobile.isConnected();
    }

    /**
     * Returns the mobile generation (2, 3, 4, or 0 for an unlisted type) when mobile is connected,
     * otherwise 0 when Wi-Fi is connected, otherwise -1. Mobile is checked first, so it wins when
     * both are up.
     */
    public int getActiveNetworkType(Context context) {
        int networkType = -1;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobile != null && mobile.isConnected())
            networkType = getNetworkGeneration(context);
        else if (wifi.isConnected())
            networkType = 0;

        return networkType;
    }

}
