// Stand-in for the ad SDK: loads ads on the main looper; an id of digits fills, any other gets 20001 "no fill".
// A full-screen video reports its material cached a second after it loads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
        void onFullScreenVideoCached();
        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);
        void onSplashLoadFail(CSJAdError error);
        void onSplashRenderSuccess(CSJSplashAd ad);
        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    private static final int NO_FILL = 20001;
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    private static void load(AdSlot slot, Runnable fill, Runnable noFill) {
        Ui.post(slot.codeId != null && slot.codeId.matches("[0-9]+") ? fill : noFill);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        TTRewardVideoAd ad = new TTRewardVideoAd();
        load(slot, () -> {
            l.onRewardVideoAdLoad(ad);
            // Here the cached callback comes in the same post as the load, whereas the real SDK
            // reports it only after the video has downloaded.
            l.onRewardVideoCached(ad);
        }, () -> l.onError(NO_FILL, "no fill"));
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        load(slot, () -> {
            l.onFullScreenVideoAdLoad(ad);
            Ui.postDelayed(() -> l.onFullScreenVideoCached(ad), 1000);
        }, () -> l.onError(NO_FILL, "no fill"));
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener l) {
        load(slot, () -> l.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, slot))),
                () -> l.onError(NO_FILL, "no fill"));
    }

    // The answer always comes before the timeout.
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener l, int timeoutMs) {
        CSJSplashAd ad = new CSJSplashAd(slot.codeId);
        load(slot, () -> {
            l.onSplashLoadSuccess(ad);
            l.onSplashRenderSuccess(ad);
        }, () -> l.onSplashLoadFail(new CSJAdError(NO_FILL, "no fill")));
    }
}
