/*
 * Initializes the bytedance open ad SDK (TTAdSdk) once per process and hands out its manager and
 * ad-loading objects. init delegates to doInit, which builds a config with mediation, debug and
 * multi-process support off, plus a privacy controller. It then calls TTAdSdk.init followed by
 * TTAdSdk.start, whose asynchronous result is only logged. A static flag makes later init calls
 * return at once.
 */
package cn.selmeza.ads;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

public class TTAdMgr {
    private static final String TAG = "hf2017::TTAdMgr";
    /**
     * Set after start is called, not when the callback reports success, so a start that fails is
     * not retried through init.
     */
    private static boolean hasInit = false;

    private static TTAdConfig buildConfig(Context context, String appId, String appName) {
        return new TTAdConfig.Builder()
                .appId(appId)
                .useMediation(false)
                .appName(appName)
                .debug(false)
                .supportMultiProcess(false)
                .customController(getTTCustomController())
                .build();
    }

    /**
     * init is the only caller; a second call with different ids or names changes nothing once the
     * flag is set.
     */
    private static void doInit(Context context, String appId, String appName) {
        if (hasInit) {
            return;
        }
        TTAdSdk.init(context, buildConfig(context, appId, appName));
        // start follows init and needs the config already applied; success and failure only write
        // a log line.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.d(TAG, "穿山甲sdk初始化成功...");
            }

            @Override
            public void fail(int code, String msg) {
                Log.d(TAG, "穿山甲sdk初始化...失败:  code = " + code + " msg = " + msg);
            }
        });
        hasInit = true;
    }

    /**
     * Both accessors rely on init having run first, since they go straight to the SDK's ad
     * manager.
     */
    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static TTAdNative getNative(Context context) {
        return get().createAdNative(context);
    }

    /**
     * The privacy config allows programmatic recommendation and does not limit personalized ads.
     */
    private static TTCustomController getTTCustomController() {
        return new TTCustomController() {
            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }

                    @Override
                    public boolean isLimitPersonalAds() {
                        return false;
                    }
                };
            }
        };
    }

    public static void init(Context context, String appId, String appName) {
        doInit(context, appId, appName);
    }
}
