// Stand-in for the ad SDK: a full-screen (interstitial) video, a 5 s placeholder.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd extends VideoAd {
    public interface FullScreenVideoAdInteractionListener extends VideoAd.Listener {}

    TTFullScreenVideoAd() {
        super(5);
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
        listener = l;
    }

    public void showFullScreenVideoAd(Activity activity) {
        show(activity);
    }
}
