// Stand-in for the analytics SDK: pre-init (no collection yet) and init (after consent) with app key and channel.
package com.stats.sdk;

import android.content.Context;
import android.util.Log;

public class StatsAgent {
    private static Context sPreInitApp;
    private static Context sInitApp;
    private static String sAppKey;
    private static String sChannel;

    public static synchronized void preInit(Context context, String appKey, String channel) {
        sPreInitApp = context.getApplicationContext();
        sAppKey = appKey;
        sChannel = channel;
        Log.i("StatsAgent", "preInit appKey=" + appKey + " channel=" + channel);
    }

    public static synchronized void init(Context context, String appKey, String channel) {
        if (sPreInitApp != context.getApplicationContext()) {
            Log.w("StatsAgent", "init without preInit");
        }
        sInitApp = context.getApplicationContext();
        sAppKey = appKey;
        sChannel = channel;
        Log.i("StatsAgent", "init appKey=" + appKey + " channel=" + channel);
    }

    public static synchronized boolean isPreInited(Context context) {
        return sPreInitApp == context.getApplicationContext();
    }

    public static synchronized boolean isInited(Context context) {
        return sInitApp == context.getApplicationContext();
    }
}
