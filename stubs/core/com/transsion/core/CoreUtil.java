// Stand-in for the core library's CoreUtil, which this project imports and can't get: it holds
// the host app's context.
package com.transsion.core;

import android.content.Context;

public class CoreUtil {

    private static Context context;

    /** The host app calls this once, with its application context. */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
