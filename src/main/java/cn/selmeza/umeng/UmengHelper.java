/*
 * Both steps pass StatsAgent the same app key and channel, read from string resources on each
 * call; they differ only in the StatsAgent method they call.
 */
package cn.selmeza.umeng;

import android.content.Context;

import cn.selmeza.ads.R;

import com.stats.sdk.StatsAgent;

/**
 * Analytics: pre-initialised at every start, fully initialised once privacy consent is given.
 */
public class UmengHelper {
    public static void preInit(Context context) {
        StatsAgent.preInit(context, context.getString(R.string.analytics_app_key),
                context.getString(R.string.analytics_channel));
    }

    public static void init(Context context) {
        StatsAgent.init(context, context.getString(R.string.analytics_app_key),
                context.getString(R.string.analytics_channel));
    }
}
