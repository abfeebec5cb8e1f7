/*
 * Shows a splash ad from the ad SDK over the paused game, then finishes and tells the script side
 * to resume. onCreate sends pauseGame, builds the layout, gets the ad loader, reads the intent
 * extras and starts the load. Load or render failure and every ad close go through
 * goToMainActivity, which can leave the activity open when the card manager or the click-eye
 * manager will end it later. Otherwise toNextActivity clears the container, finishes and sends
 * resumeGame. The nested click-eye listener keeps the activity only through a SoftReference and
 * shares state with this class through the SplashClickEyeManager singleton.
 */
package cn.selmeza.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.selmeza.common.CommonApp;
import cn.selmeza.utils.UIUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;

import java.lang.ref.SoftReference;

public class CSJSplashActivity extends Activity {

    /**
     * Load timeout handed to loadSplashAd as its last argument.
     */
    private static final int AD_TIME_OUT = 3500;
    /**
     * Log tag for every log line here, including the nested static listener.
     */
    private static final String TTSplash = "hf2017";

    private FrameLayout mSplashContainer; //开屏广告容器
    private CSJSplashAd mSplashAd; //开屏广告的总控类
    private TTAdNative mTTAdNative;

    /**
     * Set in onStop and never reset, so once the activity has been stopped, each later onResume
     * ends the splash.
     */
    private boolean mForceGoMain; //是否强制跳转到main
    private boolean mIsHalfSize = false; //是否半屏
    private boolean mIsSplashClickEye = false; //是否支持开屏点睛
    private SplashClickEyeManager mSplashClickEyeManager;
    private CSJSplashAd.SplashClickEyeListener mSplashClickEyeListener;

    private LinearLayout mSplashHalfSizeLayout;
    private FrameLayout mSplashSplashContainer;

    /**
     * Must run before loadSplashAd, because mIsHalfSize changes the requested ad size. With no
     * intent, both flags stay false.
     */
    private void getExtraInfo(){
        Intent intent = getIntent();
        if(intent == null){
            return;
        }
        mIsHalfSize = intent.getBooleanExtra("is_half_size",false);
        mIsSplashClickEye = intent.getBooleanExtra("is_splash_click_eye",false);
    }

    /**
     * Checks run in order. If the card manager can show a card, it returns and the card's onClose
     * ends the activity later. Click-eye is considered only when the intent asked for it. If the
     * manager then reports support, the click-eye listener finishes the activity. If not, the
     * shared data is cleared before closing. When click-eye was not requested, it goes straight to
     * toNextActivity.
     */
    private void goToMainActivity() {

        if(SplashCardManager.getInstance().canShowInnerActivityCard()){
            Log.d(TTSplash,"支持卡片开屏，不直接关闭");
            return;
        }

        boolean isSupportSplashClickEye = SplashClickEyeManager.getInstance().isSupportSplashClickEye();

        if(mIsSplashClickEye){
            if(isSupportSplashClickEye){
                Log.d(TTSplash,"支持点睛，不直接关闭");
                return;
            } else {
                Log.d(TTSplash,"不支持点睛，直接关闭");
                SplashClickEyeManager.getInstance().clearCSJSplashStaticData();
            }
        }

        toNextActivity();
    }

    // 初始化开屏广告的点睛对象
    private void initSplashClickEyeData(CSJSplashAd splashAd, View interactionView) {
        // Nothing is registered when either argument is null, so click-eye cannot start for this
        // ad.
        if(splashAd == null || interactionView == null){
            return;
        }

        mSplashClickEyeListener = new SplashClickEyeListener(this,splashAd,
                mSplashContainer,interactionView,mIsSplashClickEye);
        splashAd.setSplashClickEyeListener(mSplashClickEyeListener);

        mSplashClickEyeManager = SplashClickEyeManager.getInstance();
        // Stores the ad, its view and the window's decor view in the singleton for the click-eye
        // animation.
        mSplashClickEyeManager.setCSJSplashInfo(splashAd,interactionView,getWindow().getDecorView());
    }

    private void loadSplashAd() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // Width goes to the SDK twice: in dp for the express view and in pixels for the image.
        float width = UIUtils.getScreenWidthDp(this);
        int widthPixels = UIUtils.getScreenWidthInPx(this);

        int imageHeight = UIUtils.getScreenHeightInPx(this);
        float expressViewHeight = UIUtils.px2dip(this,imageHeight);

        // Half size takes four fifths of both heights. For example, a 2000 px screen requests 1600
        // px for the image, and its dp height shrinks by the same factor.
        if (mIsHalfSize) {
            expressViewHeight = 4 * expressViewHeight / 5.f;
            imageHeight = (int) (4 * imageHeight / 5.f);
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getString(R.string.csj_splash_id))
                .setExpressViewAcceptedSize(width, expressViewHeight)
                .setImageAcceptedSize(widthPixels, imageHeight)
                .build();

        // Load success only logs. The ad is shown from onSplashRenderSuccess, and both failure
        // callbacks fall back to goToMainActivity.
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                //这里不要去跳转，只能渲染
                Log.d(TTSplash,"开屏加载成功");
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.d(TTSplash,"开屏加载失败 - "+csjAdError.getMsg());
                // Goes through goToMainActivity rather than toNextActivity, so the card and
                // click-eye checks still apply.
                CSJSplashActivity.this.goToMainActivity();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                if(csjSplashAd == null){
                    return;
                }

                Log.d(TTSplash, "开屏渲染成功");

                // Kept in a field so the listeners and managers set up below work on the same ad.
                mSplashAd = csjSplashAd;

                //是否支持半屏
                if (mIsHalfSize) {
                    // Half size shows the ad in the inner container and hides the full-screen one.
                    // Full size does the reverse, so only one container is ever visible.
                    mSplashHalfSizeLayout.setVisibility(View.VISIBLE);
                    mSplashAd.showSplashView(mSplashSplashContainer);
                    mSplashContainer.setVisibility(View.GONE);
                } else {
                    mSplashAd.showSplashView(mSplashContainer);
                    mSplashHalfSizeLayout.setVisibility(View.GONE);
                }

                if (splashAdListener == null) {
                    Log.d(TTSplash,"splashAdListener是空的");
                }

                //设置开屏广告的回调
                mSplashAd.setSplashAdListener(splashAdListener);

                if(splashDownloadListener == null){
                    Log.d(TTSplash,"splashDownloadListener是空的");
                }

                //下载类广告
                if(csjSplashAd.getInteractionType() == 4){
                    // Only ads whose interaction type is 4 get the download listener. Others show
                    // without download callbacks.
                    mSplashAd.setDownloadListener(splashDownloadListener);
                }

                //初始化卡片管理类
                SplashCardManager.getInstance().init(CSJSplashActivity.this,mSplashAd,
                        mSplashAd.getSplashView(),
                        new SplashCardManager.Callback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onClose() {
                                Log.d(TTSplash,"关闭卡片开屏");
                                // Closing the card ends the splash directly, skipping the checks
                                // in goToMainActivity.
                                toNextActivity();
                            }
                        });

                //初始化点睛的参数
                initSplashClickEyeData(mSplashAd,csjSplashAd.getSplashView());
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                Log.d(TTSplash,"开屏渲染失败");
                // Same fallback as a load failure, so the game resumes unless a card or click-eye
                // flow holds the activity open.
                CSJSplashActivity.this.goToMainActivity();
            }
        },AD_TIME_OUT);
    }

    private void setAdNative() {
        mTTAdNative = TTAdMgr.getNative(CSJSplashActivity.this);
    }

    private void setViews() {
        setContentView(R.layout.activity_csj_splash);

        mSplashContainer = findViewById(R.id.sp_sdk_container);
        mSplashHalfSizeLayout = findViewById(R.id.sp_half_size_layout);
        mSplashSplashContainer = findViewById(R.id.sp_slice_container);
    }

    /**
     * Closes the splash: clears the full-screen container, finishes, and sends resumeGame to match
     * the pauseGame sent in onCreate.
     */
    private void toNextActivity() {

        if (mSplashContainer != null) {
            //用完后记得清理掉（只针对FrameLayout的adView哦）
            mSplashContainer.removeAllViews();
        }

        CSJSplashActivity.this.finish();

        //恢复游戏
        CommonApp.getApp().getJniAdapter().sendEventToJs("resumeGame");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TTSplash,"进入开屏广告Activity...");

        // The order below matters. setViews must come before the render callback reads the
        // containers, setAdNative before loadSplashAd uses mTTAdNative, and getExtraInfo before
        // loadSplashAd reads the half-size flag.
        super.onCreate(savedInstanceState);

        //暂停游戏
        CommonApp.getApp().getJniAdapter().sendEventToJs("pauseGame");

        //加载布局
        setViews();

        //加载广告组件
        setAdNative();

        //提取启动参数
        getExtraInfo();

        //加载开屏广告
        loadSplashAd();
    }

    @Override
    protected void onResume() {

        //从其他页面返回时直接结束开屏
        if (mForceGoMain) {
            // Checked before super.onResume, so returning from another page ends the splash
            // instead of showing the ad again.
            goToMainActivity();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //表示用户去点击其他任务中间了,那么后续就不要跳转到mainActivty了
        this.mForceGoMain = true;
    }

    // 开屏广告加载生命周期回调
    public CSJSplashAd.SplashAdListener splashAdListener = new CSJSplashAd.SplashAdListener() {
        @Override
        public void onSplashAdShow(CSJSplashAd csjSplashAd) {
            Log.d(TTSplash, "开屏广告 onAdShow");
        }

        @Override
        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
            Log.d(TTSplash, "开屏广告 onAdClicked");
        }

        @Override
        public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
            // Close types 1, 2 and 3 only change the log message. Every close, including any other
            // type, calls goToMainActivity.
            if (closeType == 1) {
                Log.d(TTSplash, "开屏广告点击跳过");
            } else if (closeType == 2) {
                Log.d(TTSplash, "开屏广告点击倒计时结束");
            } else if (closeType == 3) {
                Log.d(TTSplash, "点击跳转");
            }
            CSJSplashActivity.this.goToMainActivity();
        }
    };

    // APP下载状态回调
    private final TTAppDownloadListener splashDownloadListener = new TTAppDownloadListener() {
        // One-shot flag, so the repeated progress callbacks log only once for the life of this
        // listener.
        private boolean mDownloadActiveLogged = false;

        @Override
        public void onIdle() {
            // doNothing
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!mDownloadActiveLogged) {
                Log.d(TTSplash, "下载中...");
                mDownloadActiveLogged = true;
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TTSplash, "下载暂停...");
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TTSplash, "下载失败...");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            Log.d(TTSplash, "下载完成...");
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            Log.d(TTSplash, "安装完成...");
        }
    };

    /**
     * 开屏点睛监听
     */
    public static class SplashClickEyeListener implements CSJSplashAd.SplashClickEyeListener {
        /**
         * A soft reference, so the listener does not keep the activity alive. Every use checks
         * get() for null first.
         */
        private final SoftReference<Activity> mActivity;
        private final CSJSplashAd mSplashAd;
        private final ViewGroup mSplashContainer;
        private final View mSplashView;
        /**
         * Copied from the intent's is_splash_click_eye flag. It decides whether this listener
         * animates and whether it finishes the activity.
         */
        private boolean mIsFromSplashClickEye = false; //表示从开屏进入app

        public SplashClickEyeListener(Activity activity, CSJSplashAd splashAd,
                                      ViewGroup splashContainer, View splashView,
                                      boolean isFromSplashClickEye) {
            this.mActivity = new SoftReference<>(activity);
            this.mSplashAd = splashAd;
            this.mSplashContainer = splashContainer;
            this.mSplashView = splashView;
            this.mIsFromSplashClickEye = isFromSplashClickEye;
        }

        @Override
        public void onSplashClickEyeReadyToShow(CSJSplashAd csjSplashAd) {
            Log.d(TTSplash,"onSplashClickEyeCanShow ");
            // Marks support before animating. goToMainActivity reads this flag to decide not to
            // close the activity itself.
            SplashClickEyeManager.getInstance().setSupportSplashClickEye(true);

            startSplashAnimationStart(csjSplashAd);
        }

        @Override
        public void onSplashClickEyeClick() {
            Log.d(TTSplash,"onSplashClickEyeClick 点睛点击");
        }

        @Override
        public void onSplashClickEyeClose() {
            Log.d(TTSplash,"onSplashClickEyeClose");
            SplashClickEyeManager clickEyeManager = SplashClickEyeManager.getInstance();
            boolean isSupportSplashClickEye = clickEyeManager.isSupportSplashClickEye();

            // The activity is finished only when the flow came from click-eye and support was
            // reported. The shared data is cleared in every case.
            if(mIsFromSplashClickEye && isSupportSplashClickEye){
                finishActivity();
            }

            clickEyeManager.clearCSJSplashStaticData();
        }

        private void startSplashAnimationStart(final CSJSplashAd csjSplashAd) {
            // Skips the animation when the activity has been collected or the ad or container is
            // null. It also returns when click-eye was not requested, even though support was
            // already marked.
            if (mActivity.get() != null && csjSplashAd != null &&
                    mSplashContainer != null) {
                if (!mIsFromSplashClickEye){
                    return;
                }

                SplashClickEyeManager splashClickEyeManager =
                        SplashClickEyeManager.getInstance();
                SplashClickEyeManager.AnimationCallBack animationCallBack = new SplashClickEyeManager.AnimationCallBack() {
                    @Override
                    public void animationStart(int animationTime) {

                    }

                    @Override
                    public void animationEnd() {
                        //在动画完成后，展示view
                        csjSplashAd.showSplashClickEyeView(mSplashContainer);
                        //清空开屏广告的静态数据
                        SplashClickEyeManager.getInstance().clearCSJSplashStaticData();
                    }
                };
                splashClickEyeManager.startSplashClickEyeAnimation(mSplashView,mSplashContainer,
                        animationCallBack);
            }
        }

        /**
         * Does nothing if the activity has been collected. Otherwise it finishes and sends
         * resumeGame like toNextActivity, but does not clear the container.
         */
        private void finishActivity(){
            if(mActivity.get() == null){
                return;
            }
            mActivity.get().finish();
            CommonApp.getApp().getJniAdapter().sendEventToJs("resumeGame");
        }

    }
}
