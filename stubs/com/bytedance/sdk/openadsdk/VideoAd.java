// Stand-in for the ad SDK: the full-screen placeholder dialog the reward and full-screen video ads play in.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class VideoAd {
    interface Listener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onSkippedVideo();
    }

    Listener listener;
    private final int seconds;
    private boolean ended, closed;

    VideoAd(int seconds) {
        this.seconds = seconds;
    }

    void show(Activity activity) {
        // Shows a grey placeholder in a full-screen Dialog over the given activity, unlike the
        // real SDK, which starts its own activity to play the video.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        FrameLayout panel = Ui.panel(activity, "click", v -> listener.onAdVideoBarClick());
        TextView close = Ui.control(activity, "", "close", v -> {
            closed = true;
            if (!ended) {
                listener.onSkippedVideo();
            }
            dialog.dismiss();
            listener.onAdClose();
        });
        Ui.add(panel, close, Gravity.TOP | Gravity.END);
        dialog.setContentView(panel);
        dialog.show();
        listener.onAdShow();
        Ui.countdown(seconds, left -> {
            if (!closed) {
                ended = left == 0;
                close.setText(ended ? "关闭" : "跳过 " + left);
                if (ended) {
                    complete();
                }
            }
        });
    }

    void complete() {
        listener.onVideoComplete();
    }
}
