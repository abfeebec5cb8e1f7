/*
 * Holds the slot ids parsed from the script's JSON config for a subclass to use. The show, hide
 * and check methods are empty here, so only those a subclass overrides do anything. Results go
 * back as the enum's names through the app's JNI adapter, and clicks are flagged on the app.
 */
package cn.selmeza.common;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the ad managers: the slot ids from the script's config and the way results go back to it.
 */
public class CommonAdsInterface {
    public enum RewardAdCode { LOADED, REWARDED, NOT_FINISHED, NOT_PLAYED, NO_FILL }

    protected Activity mActivity;
    protected String mRewardId = null;
    protected String mBannerId = null;
    protected String mInterstitialId = null;

    public CommonAdsInterface(Activity activity) {
        mActivity = activity;
    }

    /**
     * configStr: {"rewardId": "...", "bannerId": "...", "interstitialId": "..."}; a missing key leaves
     * that slot unset (null).
     */
    public void initAds(String configStr) {
        try {
            // Only this parse can throw, so on bad JSON no slot changes and any earlier ids stay.
            JSONObject config = new JSONObject(configStr);
            mRewardId = slotId(config, "rewardId");
            mBannerId = slotId(config, "bannerId");
            mInterstitialId = slotId(config, "interstitialId");
        } catch (JSONException e) {
            Log.e("hf2017-ads", "广告配置无法解析: " + configStr, e);
        }
    }

    private static String slotId(JSONObject config, String key) {
        // isNull is true for a missing key and for JSON null alike; any other value, such as a
        // number, is returned as its string form.
        return config.isNull(key) ? null : config.optString(key);
    }

    public void isRewardVideoLoaded() {
    }

    public void showRewardVideo() {
    }

    public void showInterstitial() {
    }

    public void showBanner() {
    }

    public void hideBanner() {
    }

    public void sendResult(String key, RewardAdCode code) {
        CommonApp.getApp().getJniAdapter().sendResult(key, code);
    }

    public void updateAdClickTime() {
        CommonApp.getApp().updateAdClickTime();
    }
}
