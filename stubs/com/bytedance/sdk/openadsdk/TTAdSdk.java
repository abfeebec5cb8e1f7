// Stand-in for the ad SDK: keeps the config, starts, and hands out the ad manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    private static TTAdConfig config;
    private static final TTAdManager MANAGER = new TTAdManager();

    public static void init(Context context, TTAdConfig adConfig) {
        // The context is ignored here, though the real SDK's init uses it.
        config = adConfig;
    }

    public static void start(Callback callback) {
        String appId = config == null ? null : config.appId;
        Ui.post(() -> {
            if (appId == null || appId.isEmpty()) {
                callback.fail(4000, "app id is empty");
            } else {
                callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
