// Stand-in for the ad SDK: a splash ad, a placeholder with a 5 s countdown, a click-eye window and a card.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CSJSplashAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public interface SplashClickEyeListener {
        void onSplashClickEyeReadyToShow(CSJSplashAd ad);
        void onSplashClickEyeClick();
        void onSplashClickEyeClose();
    }

    public interface SplashCardListener {
        void onSplashCardReadyToShow();
        void onSplashCardClick();
        void onSplashCardClose();
    }

    private final String codeId;
    private SplashAdListener listener;
    private SplashClickEyeListener eyeListener;
    private SplashCardListener cardListener;
    private TTAppDownloadListener downloadListener;
    private View view;
    private TextView skip;
    private boolean closed;

    CSJSplashAd(String codeId) {
        this.codeId = codeId;
    }

    public void setSplashAdListener(SplashAdListener l) { listener = l; }
    public void setSplashClickEyeListener(SplashClickEyeListener l) { eyeListener = l; }
    public void setSplashCardListener(SplashCardListener l) { cardListener = l; }
    public void setDownloadListener(TTAppDownloadListener l) { downloadListener = l; }

    // 4: download ad (ids ending in 4), 2: landing page.
    public int getInteractionType() { return codeId.endsWith("4") ? 4 : 2; }

    public View getSplashView() { return view; }

    public int[] getSplashClickEyeSizeToDp() { return new int[]{108, 192}; }

    public void showSplashView(ViewGroup container) {
        Context c = container.getContext();
        FrameLayout p = Ui.panel(c, "click", v -> click());
        skip = Ui.control(c, "跳过", "skip", v -> close(1));
        Ui.add(p, skip, Gravity.TOP | Gravity.END);
        container.addView(view = p, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Posted: the app sets its listener after this call.
        Ui.post(() -> listener.onSplashAdShow(this));
        Ui.countdown(5, left -> {
            if (left == 0) {
                close(2);
            } else if (!closed) {
                skip.setText("跳过 " + left);
            }
        });
    }

    private void click() {
        if (closed) {
            return;
        }
        listener.onSplashAdClick(this);
        TTAppDownloadListener l = downloadListener;
        // Only when the interaction type is 4, which this stub takes from the code id, does it
        // fake a download: a 3 << 20 = 3145728-byte ad.apk is reported at 0, 1/3 and 2/3 one
        // second apart, then finished and installed at once. The real SDK downloads and installs
        // an actual app.
        if (getInteractionType() == 4 && l != null) {
            long total = 3 << 20;
            Ui.countdown(3, left -> {
                if (left > 0) {
                    l.onDownloadActive(total, total * (3 - left) / 3, "ad.apk", "ad");
                } else {
                    l.onDownloadFinished(total, "ad.apk", "ad");
                    l.onInstalled("ad.apk", "ad");
                }
            });
        }
        close(3);
    }

    private void close(int type) {
        if (closed) {
            return;
        }
        closed = true;
        if (type == 2 && cardListener != null) {
            cardListener.onSplashCardReadyToShow();
        }
        if (eyeListener != null) {
            eyeListener.onSplashClickEyeReadyToShow(this);
        }
        listener.onSplashAdClose(this, type);
    }

    public void showSplashClickEyeView(ViewGroup container) {
        int[] dp = getSplashClickEyeSizeToDp();
        Context c = container.getContext();
        container.addView(window(c, "click_eye", eyeListener::onSplashClickEyeClick, eyeListener::onSplashClickEyeClose),
                new FrameLayout.LayoutParams(Ui.px(c, dp[0]), Ui.px(c, dp[1]), Gravity.BOTTOM | Gravity.END));
    }

    public void showSplashCardView(ViewGroup container, Activity activity) {
        container.addView(window(activity, "card", cardListener::onSplashCardClick, cardListener::onSplashCardClose),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.px(activity, 160), Gravity.BOTTOM));
    }

    private static View window(Context c, String name, Runnable click, Runnable close) {
        FrameLayout w = Ui.panel(c, name + "_click", v -> click.run());
        Ui.add(w, Ui.control(c, "关闭", name + "_close", v -> {
            Ui.detach(w);
            close.run();
        }), Gravity.TOP | Gravity.END);
        return w;
    }
}
