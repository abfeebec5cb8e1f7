// Stand-in for the ad SDK: a reward video, a 15 s placeholder that rewards when watched to the end.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public class TTRewardVideoAd extends VideoAd {
    public interface RewardAdInteractionListener extends VideoAd.Listener {
        void onVideoError();
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    TTRewardVideoAd() {
        super(15);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    public void showRewardVideoAd(Activity activity) {
        show(activity);
    }

    @Override
    void complete() {
        super.complete();
        RewardAdInteractionListener l = (RewardAdInteractionListener) listener;
        // Always gives amount 1 and name reward, while the real SDK reports the reward set for the
        // ad slot.
        l.onRewardVerify(true, 1, "reward", 0, "");
        l.onRewardArrived(true, 0, new Bundle());
    }
}
