/*
 * Each static entry point queues its work on the UI thread of the newest adapter's activity and
 * hands it to that adapter's ad manager or to the app. The constructor overwrites the static
 * instance, so an adapter must exist before the script calls in. Replies go the other way as
 * JavaScript strings run by ScriptBridge.
 */
package cn.selmeza.common;

import android.app.Activity;

import com.game.engine.ScriptBridge;

import org.json.JSONObject;

/**
 * The game's script calls the static entry points by reflection; each runs on the UI thread. Events
 * and ad results go back to the script as JavaScript through the engine's bridge.
 */
public class CommonJniAdapter {
    private static CommonJniAdapter sInstance;

    private final Activity mActivity;
    private final CommonAdsInterface mAds;

    public CommonJniAdapter(Activity activity, CommonAdsInterface ads) {
        mActivity = activity;
        mAds = ads;
        sInstance = this;
    }

    private static void runOnUiThread(Runnable action) {
        // Activity.runOnUiThread runs the action at once when already on the UI thread, and
        // otherwise posts it.
        sInstance.mActivity.runOnUiThread(action);
    }

    public static void initAds(final String config) {
        // The parse happens later on the UI thread, so initAds returns before the slot ids are
        // set.
        runOnUiThread(() -> sInstance.mAds.initAds(config));
    }

    public static void showBanner() {
        runOnUiThread(() -> sInstance.mAds.showBanner());
    }

    public static void hideBanner() {
        runOnUiThread(() -> sInstance.mAds.hideBanner());
    }

    public static void showInterstitial() {
        runOnUiThread(() -> sInstance.mAds.showInterstitial());
    }

    public static void showRewardVideo() {
        runOnUiThread(() -> sInstance.mAds.showRewardVideo());
    }

    public static void isRewardVideoLoaded() {
        runOnUiThread(() -> sInstance.mAds.isRewardVideoLoaded());
    }

    public static void enterMainGame() {
        runOnUiThread(() -> CommonApp.getApp().onEnterMainGame());
    }

    /** Sends HFNative.onEvent("event") to the script. */
    public void sendEventToJs(String event) {
        // quote turns the event into a JavaScript string literal, escaping quotes and backslashes.
        ScriptBridge.evalString("HFNative.onEvent(" + JSONObject.quote(event) + ")");
    }

    /** Sends HFNative.onAdResult("key", "CODE") to the script, CODE being a RewardAdCode name. */
    public void sendResult(String key, CommonAdsInterface.RewardAdCode code) {
        ScriptBridge.evalString("HFNative.onAdResult(" + JSONObject.quote(key) + ", "
                + JSONObject.quote(code.name()) + ")");
    }
}
