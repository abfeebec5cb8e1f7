/*
 * Manages banner, rewarded video and full-screen interstitial ads through TTAdNative loaders
 * obtained from TTAdMgr, and opens a splash activity after the permission check. initAds runs the
 * base-class setup and requests permissions, which leads to showSplashAd. It then builds the
 * banner overlay, the reward loader and the first interstitial request. Rewarded videos are loaded
 * only when showRewardVideo is called, and their outcomes reach the caller through sendResult
 * under "isReward". Banner and interstitial ads are requested ahead of time. Their load callbacks
 * keep the current ad in fields that showBanner, hideBanner and showInterstitial read, and
 * mBannerNeedShow records whether the banner is wanted.
 */
package cn.selmeza.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.selmeza.common.CommonAdsInterface;
import cn.selmeza.common.CommonApp;
import cn.selmeza.common.PermissionInterface;
import cn.selmeza.utils.UIUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.List;

/*
 * 基于穿山甲的广告联盟实现。提供了插屏、激励视频、瀑布流和模板Banner。
 */
public class AdsMgr extends CommonAdsInterface {
    /**
     * Set by the constructor to the latest instance. The interstitial close callback goes through
     * it to request the next ad.
     */
    public static AdsMgr _this;

    /**
     *  SDK是否已经初始化
     */
    private boolean mSdkInited = false;

    /*
     * 激励视频
     */
    // 激励视频广告加载器
    private TTAdNative mRewardAdNative = null;
    // 激励视频是否完整播放完毕
    private boolean mRewardVideoCompleted = false;
    // 激励视频广告回调
    private TTAdNative.RewardVideoAdListener rewardVideoAdListener = new TTAdNative.RewardVideoAdListener() {
        // 加载成功
        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            Log.d("hf2017-ads", "激励视频加载完成");
        }

        // 视频信息与素材缓存完成
        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {
            Log.d("hf2017-ads", "激励视频信息与素材缓存完成");
            // Playback starts here, in the cached callback, not in onRewardVideoAdLoad, so the
            // video only plays once its material is stored. showRewardVideo therefore returns
            // before the ad appears.
            showRewardAd(ad);
        }

        @Override
        public void onRewardVideoCached() {

        }

        @Override
        public void onError(int code, String message) {
            Log.d("hf2017-ads", "激励视频加载出错 --> code:" + code + ";msg:" + message);
            // These two codes are reported as NO_FILL and any other code as NOT_PLAYED, so each
            // failed load sends exactly one isReward result.
            if (code == 20001 || code == 20005) {
                sendResult("isReward", RewardAdCode.NO_FILL);
            } else {
                sendResult("isReward", RewardAdCode.NOT_PLAYED);
            }
        }

        public void showRewardAd(TTRewardVideoAd ad) {
            // The playback listener is attached before showing so that close, error and reward
            // callbacks reach rewardAdLifeListener.
            ad.setRewardAdInteractionListener(rewardAdLifeListener);
            ad.showRewardVideoAd(mActivity);
        }
    };
    // 激励视频播放回调
    private TTRewardVideoAd.RewardAdInteractionListener rewardAdLifeListener = new TTRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdShow() {
            Log.d("hf2017-ads", "激励视频展示成功!");
        }
        @Override
        public void onAdVideoBarClick() {
            Log.d("hf2017-ads", "点击了激励视频!");
            // 重置广告倒计时
            updateAdClickTime();
        }
        @Override
        public void onAdClose() {
            Log.d("hf2017-ads", "激励视频整体关闭!");
            // The result depends on whether onRewardArrived ran with a valid reward before
            // closing. A valid arrival gives REWARDED; closing before it gives NOT_FINISHED,
            // because showRewardVideo reset the flag to false.
            sendResult("isReward", mRewardVideoCompleted ? RewardAdCode.REWARDED : RewardAdCode.NOT_FINISHED);
        }
        @Override
        public void onVideoComplete() {
            Log.d("hf2017-ads", "激励视频播放完成!");
        }
        @Override
        public void onVideoError() {
            Log.d("hf2017-ads", "激励视频播展示时出错!");
            sendResult("isReward", RewardAdCode.NOT_PLAYED);
        }
        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
        }
        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            Log.d("hf2017-ads", "激励视频播满足奖励条件!");
            // The flag takes the SDK's own validity value, so an arrival with isRewardValid false
            // still ends as NOT_FINISHED on close.
            mRewardVideoCompleted = isRewardValid;
        }
        @Override
        public void onSkippedVideo() {
            Log.d("hf2017-ads", "激励视频播点击跳过!");

        }
    };

    /***********以下是模板Banner（非Js Banner）相关代码**********************/
    /*
     * 模板Banner
     */
    private RelativeLayout mExpressBannerLayout = null;
    private View mExpressBannerView = null;
    private TTAdNative mExpressBannerNative = null;
    private FrameLayout mExpressBannerContainer = null;
    private TTAdDislike mExpressBannerDislike = null;
    private TTNativeExpressAd mExpressBannerAd = null;
    // the banner is need to show?
    private boolean mBannerNeedShow = false;
    private long startTime = 0L;

    public AdsMgr(Activity gameActivity) {
        super(gameActivity);
        Log.d("hf2017-ads", "实例化TapTap AdsMgr类...");
        _this = this;
    }

    /**
     * @Description 初始化模板Banner、激励视频与插屏广告
     */
    public void realInitAds() {
        // Each step needs its ID. The banner and interstitial setups return early when mBannerId
        // or mInterstitialId is null.
        initExpressBanner();
        initRewardVideAd();
        initInterstitialAd();
    }

    private void initRewardVideAd() {
        Log.d("hf2017-ads", "初始化激励视频, 不做任何处理，激励视频展示的时候才加载！");
        // Only the loader is created here. loadAd depends on it, so showRewardVideo must not run
        // before realInitAds.
        mRewardAdNative = TTAdMgr.getNative(mActivity.getApplicationContext());
    }

    @Override
    public void initAds(String configStr) {
        Log.d("hf2017-ads", "初始化广告参数...");
        // The base class runs before the permission request and the ad setup below.
        super.initAds(configStr);
        requestPermissions();
        realInitAds();
    }

    /**
     * 开屏广告请求所需权限
     */
    public void requestPermissions() {
        // Both the already-granted (or cooling down) path and the result path call showSplashAd.
        // The waiting path does nothing, so the splash is tried once the result arrives.
        CommonApp.getApp().checkAndRequestPermissions(mActivity, new PermissionInterface() {
            @Override
            public void onAlreadyGetAllPermissionsOrInColdTime() {
                Log.d("hf2017-ads", "冷却中或已获取所有权限...");
                showSplashAd();
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                Log.d("hf2017-ads", "权限获取完成...");
                // 权限获取完成后尝试显示开屏广告
                showSplashAd();
            }

            @Override
            public void onWaitPermissionsResult() {
                Log.d("hf2017-ads", "权限获取中...");
            }
        });
    }

    /**
     * 配置了开屏广告位且启动次数达到3次时展示开屏广告
     */
    public void showSplashAd() {
        String splashID = mActivity.getString(R.string.csj_splash_id);
        boolean needShowSplash = splashID != null && splashID.length() > 0;
        // Shown only when the splash ID resource is non-empty and the launch count is at least 3.
        // For example, count 3 opens CSJSplashActivity, while count 2 skips it.
        if (needShowSplash && CommonApp.getApp().getLaunchTimeCnt() >= 3) {
            Intent intent = new Intent(mActivity, CSJSplashActivity.class);
            mActivity.startActivity(intent);
        }
        // 开屏广告逻辑已经走完，通知App
        ((TapTapApp)CommonApp.getApp()).onColdSplashStarted();
    }

    @Override
    public void isRewardVideoLoaded() {
        // 激励视频在展示时才加载，这里直接返回已加载
        sendResult("isLoaded", RewardAdCode.LOADED);
    }

    @Override
    public void showRewardVideo() {
        if (mRewardId == null) {
            // With no ID, the user sees a toast and the caller still receives NOT_PLAYED.
            Toast.makeText(this.mActivity, "激励视频id尚未配置！", Toast.LENGTH_LONG).show();
            sendResult("isReward", RewardAdCode.NOT_PLAYED);
            return;
        }
        // Reset before each load so a reward from the previous video cannot make this one report
        // REWARDED.
        mRewardVideoCompleted = false;
        loadAd(mRewardId);
    }

    /**
     * 加载广告
     */
    private void loadAd(String codeId) {
        // 激励视频广告位id
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        // The result arrives later in rewardVideoAdListener, which shows the ad once it is cached.
        mRewardAdNative.loadRewardVideoAd(adSlot, rewardVideoAdListener);
    }


    /***********以下是非js的模板Banner逻辑**********************/
    /**
     * 初始化模板Banner Layout
     */
    private void initExpressBanner() {
        Log.d("hf2017-ads", "初始化模板Banner");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added over the activity content. The inner container stays
        // VISIBLE while the outer view starts GONE, so visibility is switched on
        // mExpressBannerView only.
        mExpressBannerView = inflater.inflate(R.layout.banner_container, null);
        mActivity.addContentView(mExpressBannerView, layoutParams);
        mExpressBannerContainer = mExpressBannerView.findViewById(R.id.csj_banner_container);
        mExpressBannerContainer.setVisibility(View.VISIBLE);
        mExpressBannerView.setVisibility(View.GONE);
        // request the native express banner ad
        initExpressBannerConfig();
        loadExpressBannerAd();
    }

    /**
     * 初始化模板Banner配置
     */
    private void initExpressBannerConfig() {
        if (mBannerId == null) {
            return;
        }
        mExpressBannerNative = TTAdMgr.getNative(mActivity.getApplicationContext());
    }

    /**
     * 加载模板Banner
     */
    private void loadExpressBannerAd() {
        Log.d("hf2017-ads", "请求模板Banner广告");
        if (mBannerId == null) {
            return;
        }
        // The screen width in dp is used as the accepted width, and the height is passed as 0.
        float expressViewWidth = UIUtils.getScreenWidthDp(mActivity);
        // 每次重新请求，都需要清空广告内容
        mExpressBannerContainer.removeAllViews();

        final String codeId = this.mBannerId;
        AdSlot adSlot = new AdSlot.Builder()
                .setAdCount(1)
                .setCodeId(codeId)
                .setExpressViewAcceptedSize(expressViewWidth, 0)
                .build();
        // One ad is requested, and it arrives in expressBannerListener.
        mExpressBannerNative.loadBannerExpressAd(adSlot, expressBannerListener);
    }

    // 绑定模板Banner回调
    private void bindExpressBannerListener(TTNativeExpressAd ad) {
        //设置广告交互监听回调
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            //广告点击
            @Override
            public void onAdClicked(View view, int type) {
                Log.d("hf2017-ads", "模板banner被点击了");
                // 重置广告倒计时
                updateAdClickTime();
            }

            //广告展现
            @Override
            public void onAdShow(View view, int type) {
                Log.d("hf2017-ads", "模板banner展示成功");
            }

            //广告渲染成功
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.d("hf2017-ads", "模板banner渲染成功");
            }

            //广告渲染失败
            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.d("hf2017-ads", "模板banner渲染失败");
            }
        });
        //设置广告视图 dislike 交互事件
        ad.setDislikeCallback(mActivity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                Log.d("hf2017-ads", "模板banner不感兴趣展示");
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Hidden right away. After 60 s it reappears only if mBannerNeedShow is still true
                // then, so calling hideBanner within those 60 s keeps it hidden.
                mExpressBannerView.setVisibility(View.GONE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears any other pending work on this handler before deciding whether to
                        // show again.
                        handler.removeCallbacksAndMessages(null);
                        if (mBannerNeedShow) {
                            mExpressBannerView.setVisibility(View.VISIBLE);
                            Log.d("hf2017-ads", "AdsMgr -> 横幅广告关闭后60s重新展示广告");
                        }
                    }
                }, 60 * 1000);
            }

            @Override
            public void onCancel() {
            }
        });
        // Rendering starts after both listeners are bound, so render results reach the interaction
        // listener.
        ad.render();
    }
    // 模板Banner加载回调监听
    private TTAdNative.NativeExpressAdListener expressBannerListener = new TTAdNative.NativeExpressAdListener() {
        @Override
        public void onError(int code, String message) {
            Log.d("hf2017-ads", "模板banner加载失败! code " + code + ";msg " + message);
            // On failure the previous ad is destroyed and cleared, so the next showBanner loads again.
            mExpressBannerContainer.removeAllViews();
            mExpressBannerView.setVisibility(View.GONE);
            if (mExpressBannerAd != null) {
                mExpressBannerAd.destroy();
                mExpressBannerAd = null;
            }
        }

        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            Log.d("hf2017-ads", "模板banner加载成功");
            // An empty result keeps the current ad and view unchanged.
            if (ads == null || ads.size() == 0) {
               return;
            }
            if (mExpressBannerAd != null) {
                // The old ad is destroyed before the field is replaced so only one ad is held.
                mExpressBannerAd.destroy();
            }
            // Only the first ad is used, matching setAdCount(1).
            mExpressBannerAd = ads.get(0);
            //设置轮播的时间间隔
            mExpressBannerAd.setSlideIntervalTime(30 * 1000);
            bindExpressBannerListener(mExpressBannerAd);

            View expressAdView = mExpressBannerAd.getExpressAdView();
            mExpressBannerContainer.removeAllViews();
            mExpressBannerContainer.addView(expressAdView);
            // Made visible only if showBanner asked for it. Otherwise the ad stays loaded and
            // hidden until showBanner.
            if (mBannerNeedShow) {
                mExpressBannerView.setVisibility(View.VISIBLE);
            }
        }
    };

    /***********以下是瀑布流插屏广告相关逻辑**********************/
    private TTAdNative mInterstitialNative = null;
    /**
     * Holds the ready ad that has not been shown yet. showInterstitial clears it after showing.
     */
    private TTFullScreenVideoAd mInterstitialAd = null;
    /**
     * The ad last handed to showFullScreenVideoAd, kept so that a late cached callback for it is
     * ignored.
     */
    private TTFullScreenVideoAd mShownInterstitialAd = null;
    /**
     * True after a failed load, which lets showInterstitial retry.
     */
    private boolean mInterstitialError = false;

    /**
     * 初始化插屏广告
     */
    private void initInterstitialAd() {
        // With no ID, mInterstitialNative stays null and loads are never started.
        if (mInterstitialId == null) {
            return;
        }
        Log.d("hf2017-ads", "初始化插屏广告...");
        mInterstitialNative = TTAdMgr.getNative(mActivity.getApplicationContext());
        loadInterstitialAd();
    }

    /**
     * 加载插屏幕广告
     */
    private void loadInterstitialAd() {
        Log.d("hf2017-ads", "加载插屏广告...");
        // Reset at the start of each request, so a load that is still pending is not retried by
        // showInterstitial.
        mInterstitialError = false;
        //创建全屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mInterstitialId) //广告位id
                .build();
        //请求广告,调用loadFullScreenVideoAd请求全屏广告
        mInterstitialNative.loadFullScreenVideoAd(adSlot, mInterstitialAdListener);
    }
    /*
     * 插屏广告的播放状态回调
     */
    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener mInterstitialLifeListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
        @Override
        public void onAdShow() {
            Log.d("hf2017-ads", "插屏广告展示成功");
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d("hf2017-ads", "插屏广告被点击");
            // 重置广告倒计时
            updateAdClickTime();
        }

        @Override
        public void onAdClose() {
            // Closing triggers the next load, so another ad can be ready for the following
            // showInterstitial.
            Log.d("hf2017-ads", "插屏广告关闭");
            //关闭广告后，再次去加载下一条广告
            _this.loadInterstitialAd();
        }

        @Override
        public void onVideoComplete() {
            Log.d("hf2017-ads", "插屏广告播放完成");
        }

        @Override
        public void onSkippedVideo() {
            Log.d("hf2017-ads", "插屏广告点击跳过");
        }
    };
    /*
     * 插屏广告加载状态回调
     */
    private TTAdNative.FullScreenVideoAdListener mInterstitialAdListener = new TTAdNative.FullScreenVideoAdListener() {
        // The load and cached callbacks both pass the ad here; the first one is kept and its
        // listener set once, and later calls are ignored while an ad is held or for the ad
        // already shown.
        public void setInterstitialAd(TTFullScreenVideoAd ad) {
            // For example, the load callback stores ad A, and a cached callback with A then
            // returns because a field is set. After A is shown, a late cached callback with A
            // returns because it matches mShownInterstitialAd.
            if (mInterstitialAd != null || ad == mShownInterstitialAd) {
                return;
            }
            mInterstitialAd = ad;
            mInterstitialAd.setFullScreenVideoAdInteractionListener(mInterstitialLifeListener);
        }

        @Override
        public void onError(int code, String message) {
            Log.d("hf2017-ads", "插屏广告加载失败");
            // Without this flag, showInterstitial would never retry after a failure.
            mInterstitialError = true;
        }

        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
            Log.d("hf2017-ads", "插屏广告加载成功");
            setInterstitialAd(ad);
            mInterstitialError = false;
        }

        @Override
        public void onFullScreenVideoCached() {
        }

        /**
         * 视频资源缓存完成的回调
         */
        @Override
        public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            Log.d("hf2017-ads", "插屏广告缓存成功");
            setInterstitialAd(ad);
        }
    };

    @Override
    public void showInterstitial() {
        super.showInterstitial();
        Log.d("hf2017-ads", "展示插屏广告 -- showInterstitial");
        if (mInterstitialAd == null) {
            // With no ad, a new load is started only after a failure. While a load is still
            // pending, nothing happens, so no second request is made.
            if (mInterstitialError) {
                loadInterstitialAd(); // 尝试重新加载
            }
            return;
        }
        mInterstitialAd.showFullScreenVideoAd(this.mActivity);
        // The shown ad moves to mShownInterstitialAd and the ready slot is emptied, so a single ad
        // is never shown twice.
        mShownInterstitialAd = mInterstitialAd;
        mInterstitialAd = null; // 每条插屏广告仅展示1次
    }

    @Override
    public void showBanner() {
        super.showBanner();
        Log.d("hf2017-ads", "展示模板Banner");
        if (mBannerId == null) {
            return;
        }
        // Set before loading, so a load that finishes later makes the banner visible itself.
        mBannerNeedShow = true;
        // A held ad is shown at once. Otherwise a new load is requested.
        if (mExpressBannerAd != null) {
            mExpressBannerView.setVisibility(View.VISIBLE);
        } else {
            loadExpressBannerAd();
        }
    }

    @Override
    public void hideBanner() {
        super.hideBanner();
        Log.d("hf2017-ads", "隐藏模板Banner");
        if (mBannerId == null) {
            return;
        }
        // The view is only shown while an ad is held, so there is nothing to hide otherwise.
        if (mExpressBannerAd != null) {
            mExpressBannerView.setVisibility(View.GONE);
        }
        // Clearing the flag also stops the 60 s re-show after a dislike and keeps a pending load
        // hidden.
        mBannerNeedShow = false;
    }
}
