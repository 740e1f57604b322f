// Stand-in for the core library's AppUtil, which this project imports and can't get.
package com.transsion.core.utils;

import android.content.pm.PackageManager;

import com.transsion.core.CoreUtil;

public class AppUtil {

    public static String getPkgName() {
        return CoreUtil.getContext().getPackageName();
    }

    /** The host app's version code, or 0 when the PackageManager doesn't know the app. */
    public static int getVersionCode() {
        try {
            return CoreUtil.getContext().getPackageManager()
                    .getPackageInfo(getPkgName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
