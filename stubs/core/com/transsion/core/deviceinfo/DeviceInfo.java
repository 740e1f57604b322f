// Stand-in for the core library's DeviceInfo, which this project imports and can't get.
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

public class DeviceInfo {

    /** The SIM's MCC and MNC, as the TelephonyManager gives them ("" without a SIM). */
    public static String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) CoreUtil.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getSimOperator();
    }
}
