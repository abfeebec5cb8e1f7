// Stand-in for the ad SDK: an express banner, a placeholder strip with click and dislike controls.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onRenderSuccess(View view, float width, float height);
        void onRenderFail(View view, String msg, int code);
    }

    private final AdSlot slot;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private View view;

    TTNativeExpressAd(Context c, AdSlot slot) {
        this.slot = slot;
        FrameLayout p = Ui.panel(c, "click", v -> listener.onAdClicked(v, 2));
        p.setMinimumHeight(Ui.px(c, 60));
        Ui.add(p, Ui.control(c, "不感兴趣", "dislike", v -> {
            // A tap reports a shown dialog and the first choice at once, whereas the real SDK
            // shows a dialog for the user to choose from.
            dislike.onShow();
            dislike.onSelected(0, "不感兴趣", false);
        }), Gravity.END | Gravity.CENTER_VERTICAL);
        view = p;
    }

    // A single ad has nothing to rotate.
    public void setSlideIntervalTime(int ms) {}

    public void setExpressInteractionListener(ExpressAdInteractionListener l) {
        listener = l;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = callback;
    }

    public View getExpressAdView() {
        return view;
    }

    public void render() {
        View v = view;
        Ui.post(() -> {
            listener.onRenderSuccess(v, slot.expressWidth, slot.expressHeight > 0 ? slot.expressHeight : 60);
            listener.onAdShow(v, 2);
        });
    }

    public void destroy() {
        Ui.detach(view);
        view = null;
    }
}
