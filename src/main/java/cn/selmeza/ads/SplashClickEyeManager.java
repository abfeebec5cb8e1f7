/*
 * Shrinks a splash ad view into a small floating window near a bottom corner of a container, using
 * a scale-and-move animation. The singleton first caches the ad, its view, the view's screen
 * position and the decor view size through setCSJSplashInfo, which also works out the small-window
 * size from the ad's dp size or from a 9:16 fallback. startSplashClickEyeAnimation then moves the
 * view into the target container and animates it to the corner. When the animation ends, it wraps
 * the view in a new FrameLayout of the small-window size, placed by translation. The two-Activity
 * variant reuses the cached splash view, so setCSJSplashInfo must run before it.
 */
package cn.selmeza.ads;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import cn.selmeza.common.CommonApp;
import cn.selmeza.utils.UIUtils;

import com.bytedance.sdk.openadsdk.CSJSplashAd;

import java.lang.ref.SoftReference;

/**
 * 实现开屏广告的随手听效果
 */
public class SplashClickEyeManager {
    private static final String TAG = SplashClickEyeManager.class.getSimpleName();
    /**
     * Held softly, so the ad may be reclaimed under memory pressure; every reader checks get() for
     * null, and getCSJSplashAd then returns null.
     */
    private SoftReference<CSJSplashAd> mCSJSplashAdRef;
    private View mSplashShowView;
    /**
     * Receives the x,y screen position of the splash view at the moment setCSJSplashInfo caches
     * it.
     */
    private int[] mOriginSplashPos = new int[2];
    /**
     * Cached decor size, used only as a fallback when the target container has not been measured
     * yet and reports 0.
     */
    private int mDecorViewWidth;
    private int mDecorViewHeight;
    // 是否支持穿山甲的随手听功能
    private boolean mIsSupportSplashClickEye = false;

    // 一系列视图初始化的属性封装
    private int mClickEyeViewWidth;
    /**
     * Small-window size in px, set only by initCSJSplashClickEyeViewData, so both stay 0 until
     * setCSJSplashInfo has run.
     */
    private int mClickEyeViewHeight;
    /**
     * Side margin 16dp and bottom margin 100dp, converted once to px with the application context.
     */
    private int mClickEyeViewMargin;
    private int mClickEyeViewMarginBottom;

    /**
     * Takes only LEFT or RIGHT; the constructor sets RIGHT and no shown method changes it.
     */
    private int mClickEyeViewPos; // 随手听置于左/右
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    /**
     * Duration in milliseconds, used both by the animator and in the value passed to
     * animationStart.
     */
    private int mClickEyeViewAnimationTime;

    /**
     * Private, so instances come only from getInstance; the dp conversion needs CommonApp.getApp()
     * to be available before the first call.
     */
    private SplashClickEyeManager() {
        Context appContext = CommonApp.getApp();
        mClickEyeViewMargin = UIUtils.dp2px(appContext, 16);
        mClickEyeViewMarginBottom = UIUtils.dp2px(appContext, 100);
        mClickEyeViewPos = RIGHT;
        mClickEyeViewAnimationTime = 300;
    }

    private static volatile SplashClickEyeManager mInstance;
    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads without taking the lock on every call.
     */
    public static SplashClickEyeManager getInstance() {
        if (mInstance == null) {
            synchronized (SplashClickEyeManager.class) {
                if (mInstance == null) {
                    mInstance = new SplashClickEyeManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * 初始化随手听视图数据
     */
    private void initCSJSplashClickEyeViewData(Context context) {
        // 计算屏幕最小边
        int screenShortEdge = Math.min(UIUtils.getScreenHeightInPx(context), UIUtils.getScreenWidthInPx(context));
        // Fallback when the ad is gone or the SDK gives no size: width is 30% of the short screen
        // edge and height is 16/9 of that, e.g. short edge 1080 gives width 324 and height
        // round(5184/9f) = 576.
        if (mCSJSplashAdRef == null
                || mCSJSplashAdRef.get() == null
                || mCSJSplashAdRef.get().getSplashClickEyeSizeToDp() == null) {
            // 穿山甲sdk没返回数据兜底处理
            mClickEyeViewWidth =  Math.round(screenShortEdge * 0.3f);
            mClickEyeViewHeight = Math.round(16 * mClickEyeViewWidth / 9f);
        } else {
            // 穿山甲sdk获得返回值后，进行初始化
            int targetWidth = mCSJSplashAdRef.get().getSplashClickEyeSizeToDp()[0];
            mClickEyeViewWidth = UIUtils.dp2px(context, targetWidth);
            int targetHeight = mCSJSplashAdRef.get().getSplashClickEyeSizeToDp()[1];
            mClickEyeViewHeight = UIUtils.dp2px(context, targetHeight);
        }
    }

    /**
     * Drops only the ad and view references; after this the two-Activity variant returns null,
     * while the support flag and the computed sizes stay as they were.
     */
    public void clearCSJSplashStaticData() {
        mCSJSplashAdRef = null;
        mSplashShowView = null;
    }

    public CSJSplashAd getCSJSplashAd() {
        if (mCSJSplashAdRef != null) {
            return mCSJSplashAdRef.get();
        }
        return null;
    }

    public boolean isSupportSplashClickEye() {
        return mIsSupportSplashClickEye;
    }

    // 缓存开屏信息
    public void setCSJSplashInfo(CSJSplashAd ad, View splashView, View decorView) {
        // The ad reference is stored first because initCSJSplashClickEyeViewData reads it back to
        // pick the SDK size or the fallback.
        mCSJSplashAdRef = new SoftReference<>(ad);
        mSplashShowView = splashView;
        // The position and decor size are read now, while the splash view and decor view are laid
        // out; splashView must not be null.
        mSplashShowView.getLocationOnScreen(mOriginSplashPos);
        mDecorViewWidth = decorView.getWidth();
        mDecorViewHeight = decorView.getHeight();

        initCSJSplashClickEyeViewData(CommonApp.getApp());
    }

    public void setSupportSplashClickEye(boolean isSupportSplashClickEye) {
        mIsSupportSplashClickEye = isSupportSplashClickEye;
    }

    /**
     * 开始开屏随手听动画
     * @param view 开屏广告视图
     * @param targetContainer 目标动画容器
     * @param callBack 动画回调
     */
    public ViewGroup startSplashClickEyeAnimation(View view, final ViewGroup targetContainer, final AnimationCallBack callBack) {
        // Returns null without animating, so callers must handle a null container.
        if (view == null || targetContainer == null) {
            return null;
        }
        final Context context = targetContainer.getContext();

        int rawW = view.getWidth();
        int rawH = view.getHeight();

        int targetContainerW = targetContainer.getWidth();
        int targetContainerH = targetContainer.getHeight();
        // 容器尚无尺寸时使用缓存的DecorView尺寸
        if (targetContainerW == 0) {
            targetContainerW = mDecorViewWidth;
        }
        if (targetContainerH == 0) {
            targetContainerH = mDecorViewHeight;
        }

        // Each axis is scaled on its own, so the aspect ratio may change, e.g. 1080x2400 to
        // 324x576 gives scaleX 0.3 and scaleY 0.24.
        final float scaleX = (float) mClickEyeViewWidth / rawW;
        final float scaleY = (float) mClickEyeViewHeight / rawH;

        // Top-left of the small window in container coordinates; with RIGHT, width 1080, margin 48
        // px and window 324, x = 1080 - 48 - 324 = 708; with height 2400, bottom margin 300 and
        // window 576, y = 2400 - 300 - 576 = 1524.
        final float targetX;
        if (mClickEyeViewPos == LEFT) {
            targetX = mClickEyeViewMargin;
        } else {
            targetX = targetContainerW - mClickEyeViewMargin - mClickEyeViewWidth;
        }
        final float targetY = targetContainerH - mClickEyeViewMarginBottom - mClickEyeViewHeight;

        // 移动原始开屏视图至targetContainer
        UIUtils.removeFromParent(view);
        // The view is added at its original size, so the animation starts from an unchanged
        // full-size picture.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rawW, rawH);
        targetContainer.addView(view, layoutParams);
        // 创建容器布局
        final FrameLayout clickEyeContainer = new FrameLayout(context);

        // A top-left pivot keeps the left and top edges fixed while scaling, so the x/y targets
        // become the top-left of the scaled view.
        view.setPivotX(0);
        view.setPivotY(0);
        ViewPropertyAnimator propertyAnimator = view.animate().scaleX(scaleX).scaleY(scaleY).x(targetX).y(targetY);
        // With tension 0 the overshoot curve reduces to (t-1)^3+1, an ease-out that does not pass
        // the target.
        propertyAnimator.setInterpolator(new OvershootInterpolator(0));
        propertyAnimator.setDuration(mClickEyeViewAnimationTime).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callBack != null) {
                    callBack.animationStart(mClickEyeViewAnimationTime);
                }
            }

            // The scale and x/y are reset to identity so the view fills the new container by
            // layout alone; left scaled or offset, it would be shrunk and shifted a second time
            // inside the small window.
            @Override
            public void onAnimationEnd(Animator animation) {
                // 将视图从targetContainer移出
                UIUtils.removeFromParent(view);
                // 重置属性
                view.setScaleX(1);
                view.setScaleY(1);
                view.setX(0);
                view.setY(0);

                clickEyeContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                // 以随手听尺寸加入容器并定位
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mClickEyeViewWidth, mClickEyeViewHeight);
                // The container gets the small-window size and sits where the animated view ended,
                // so the hand-off shows no jump.
                targetContainer.addView(clickEyeContainer, params);
                // Translation is relative to the container, where the animation ended.
                clickEyeContainer.setTranslationX(targetX);
                clickEyeContainer.setTranslationY(targetY);

                // 动画结束回调
                if (callBack != null) {
                    callBack.animationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Returned before the animation finishes; it holds the ad view only after onAnimationEnd.
        return clickEyeContainer;
    }

    /**
     * 用于两个Activity跳转的开屏随手听
     **/
    public ViewGroup startSplashClickEyeAnimationInTwoActivity(final ViewGroup targetContainer, final AnimationCallBack callBack) {
        if (targetContainer == null) {
            return null;
        }
        // The cached view is null before setCSJSplashInfo runs or after clearCSJSplashStaticData.
        if (mSplashShowView == null) {
            return null;
        }

        return startSplashClickEyeAnimation(mSplashShowView, targetContainer, callBack);
    }

    /**
     * animationStart receives the duration in milliseconds; animationEnd runs after the view sits
     * inside the small-window container.
     */
    public interface AnimationCallBack {
        /**
         * 开始播放动画
         * @param time 播放动画的时间
         */
        void animationStart(int time);

        /**
         *  动画结束
         */
        void animationEnd();
    }
}
