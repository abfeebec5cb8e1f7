/*
 * Keeps one process-wide instance whose flag says a splash card is on screen. init clears the flag
 * and registers a listener on the ad. When the card is ready, it is shown in the activity's
 * content view, the flag is set and onStart runs; on close the flag is cleared before onClose.
 */
package cn.selmeza.ads;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.CSJSplashAd;

/**
 * The splash card: offered by the ad just before the splash closes, shown over the splash activity,
 * which stays open while the card is pending.
 */
public class SplashCardManager {
    private static final SplashCardManager sInstance = new SplashCardManager();
    private boolean mCardPending = false;

    public static SplashCardManager getInstance() {
        return sInstance;
    }

    public boolean canShowInnerActivityCard() {
        return mCardPending;
    }

    public void init(final Activity activity, final CSJSplashAd splashAd, View splashView, final Callback callback) {
        // Cleared first so a card that never closed under an earlier ad does not leave the flag
        // set.
        mCardPending = false;
        splashAd.setSplashCardListener(new CSJSplashAd.SplashCardListener() {
            @Override
            public void onSplashCardReadyToShow() {
                mCardPending = true;
                splashAd.showSplashCardView(activity.findViewById(android.R.id.content), activity);
                callback.onStart();
            }

            @Override
            public void onSplashCardClick() {
            }

            @Override
            public void onSplashCardClose() {
                mCardPending = false;
                callback.onClose();
            }
        });
    }

    public interface Callback {
        void onStart();

        void onClose();
    }
}
