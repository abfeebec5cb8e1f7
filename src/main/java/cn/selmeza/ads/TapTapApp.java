/*
 * Application subclass that ties ads, analytics and TapTap login compliance (anti-addiction) into
 * the app lifecycle. In onCreate it pre-inits Umeng and, if privacy was already agreed, inits
 * Umeng and the ad SDK; otherwise both happen in onMainActivityCreated, which then inits the
 * TapTap SDK and registers the compliance callback. Entering the main game builds the hidden tip
 * view and starts compliance with a stored or newly generated user id. Compliance codes then show
 * the tip, mark play as allowed or switch to a fresh random id, and the OAID listener stores the
 * device OAID as the user id when none is stored yet. On hot starts after a cold splash, it opens
 * the hot splash activity unless the user is returning from an ad click.
 */
package cn.selmeza.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.selmeza.common.CommonApp;
import cn.selmeza.common.CommonJniAdapter;
import cn.selmeza.common.HFLocalStorage;
import cn.selmeza.umeng.UmengHelper;

import com.bun.miitmdid.core.IdentifierSdk;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapLanguage;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

import org.json.JSONException;

public class TapTapApp extends CommonApp implements IIdentifierListener {
    /**
     * Created only in setAntiAddictionTipView; showAntiTip and hideAntiTip dereference it, so they
     * need onEnterMainGame to have run first.
     */
    View AntiAddictionTipView = null;
    /**
     * Becomes true only when the compliance callback reports code 500.
     */
    private boolean isAddictionFinished = false;

    /**
     * Set by onColdSplashStarted; hot-start splash ads are shown only after it is true.
     */
    private boolean coldSplashStarted = false;

    String mUserOpenId = null;

    /**
     * The stored id may be an OAID or an earlier random id; with none stored, a random id is
     * generated and saved before compliance starts.
     */
    private void antiAddictionLogin() {
        String uid = getStoredUserId();
        if (uid == null) {
            uid = randUserId();
        }
        TapTapCompliance.startup(mMainActivity, uid);
    }

    private void antiAddictionTapLoginOut() {
        TapTapCompliance.exit();
    }

    /**
     * True when more than 3000 ms have passed since getLeaveAppTime, e.g. leaving at t=10000 and
     * checking at 13500 gives 3500 > 3000.
     */
    private boolean customCondition() {
        return System.currentTimeMillis() - getLeaveAppTime() > 3 * 1000;
    }

    private String getStoredUserId() {
        return HFLocalStorage.getItem("hf_taptap_user_id");
    }

    private void hideAntiTip() {
        AntiAddictionTipView.setVisibility(View.GONE);
    }

    private void initTapSdk() {
        Log.d("hf2017", "初始化TapTap TDS...");
        String clientId = getString(R.string.taptap_client_id);
        String clientToken = getString(R.string.taptap_client_token);
        TapTapSdkOptions tapSdkOptions = new TapTapSdkOptions(clientId, clientToken, 0);
        tapSdkOptions.setPreferredLanguage(TapTapLanguage.ZH_HANS);

        //防沉迷配置
        TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, false);

        //初始化Tap SDK
        TapTapSdk.init(mMainActivity, tapSdkOptions, complianceOptions);
    }

    private void loginOnly() throws JSONException {
        Log.d("hf2017", "开始认证登录...");
        // Requests only the basic_info scope; success, failure and cancel are only logged.
        TapTapLogin.loginWithScopes(mMainActivity, new String[]{"basic_info"}, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
                Log.d("hf2017", "登录成功");
            }

            @Override
            public void onFail(TapTapException exception) {
                Log.d("hf2017", "登录失败");
            }

            @Override
            public void onCancel() {
                Log.d("hf2017", "登录取消");
            }
        });
    }

    private String randUserId() {
        // A double from 0 to 9999, so it prints with ".0". For example,
        // "tap_<clientId>_1234.0_<millis>".
        double randomNumber = Math.floor(Math.random() * 10000);
        long timestamp = System.currentTimeMillis();
        String appId = getString(R.string.taptap_client_id);
        String uidRand = "tap_" + appId + "_" + randomNumber + "_" + timestamp;
        // The id is stored at once, replacing any earlier one including an OAID, so the next
        // antiAddictionLogin reads this value back.
        setUserId(uidRand);
        return uidRand;
    }

    private void removeUserId() {
        HFLocalStorage.removeItem("hf_taptap_user_id");
    }

    private void setAntiAddictionTipView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The view fills the parent with centering rules; it is inflated without a parent, so its
        // layout comes from these params in addContentView.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        final LayoutInflater factory = (LayoutInflater) mMainActivity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        // 防沉迷提示框
        AntiAddictionTipView = factory.inflate(R.layout.anti_addiction_tip, null);
        mMainActivity.addContentView(AntiAddictionTipView, params);

        // 退出游戏按钮
        Button anti_exit_btn = AntiAddictionTipView.findViewById(R.id.anti_exit_btn);
        // 登录游戏按钮
        Button anti_login_btn = AntiAddictionTipView.findViewById(R.id.anti_login_btn);
        anti_exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitGame();
            }
        });
        // Hides the tip and restarts compliance, which reuses the stored id.
        anti_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAntiTip();
                antiAddictionLogin();
            }
        });
        // Starts hidden; only compliance results make it visible.
        AntiAddictionTipView.setVisibility(View.GONE);
    }

    private void setUserId(String uid) {
        HFLocalStorage.setItem("hf_taptap_user_id", uid);
    }

    private void showAntiTip() {
        AntiAddictionTipView.setVisibility(View.VISIBLE);
    }

    private void switchUser() {
        // The new id is stored before exit and startup, so antiAddictionLogin finds it through
        // getStoredUserId instead of the old one.
        randUserId();
        antiAddictionTapLoginOut();
        antiAddictionLogin();
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        if (supplier == null) {
            return;
        }
        String oaid = supplier.getOAID();
        String vaid = supplier.getVAID();
        String aaid = supplier.getAAID();

        //输出获取的OAID、VAID、AAID
        StringBuilder builder = new StringBuilder();
        builder.append("support: ").append(supplier.isSupported() ? "true" : "false").append("\n");
        builder.append("OAID: ").append(oaid).append("\n");
        builder.append("VAID: ").append(vaid).append("\n");
        builder.append("AAID: ").append(aaid).append("\n");
        final String idstr = builder.toString();
        Log.d("hf2017", "OAID详细信息 ---- " + idstr);


        // The OAID becomes the user id only if it is supported, not null and no id is stored yet,
        // so it never replaces an existing id.
        if (supplier.isSupported()) {
            if (oaid != null) {
                if (getStoredUserId() == null) {
                    setUserId(oaid);
                }
            }
        }
    }

    /**
     * Called from either onCreate or onMainActivityCreated, depending on
     * privacyAgreedBeforeAppOnCreate; the id request answers asynchronously through OnSupport.
     */
    public void initAdSdk() {
        String cjsAppId = getString(R.string.cjs_app_id);
        String appName = getString(R.string.cjs_app_name);
        TTAdMgr.init(getApplicationContext(), cjsAppId, appName);
        IdentifierSdk.requestIds(getApplicationContext(), this);
    }

    public void initAntiAddiction() {
        // Registered before onEnterMainGame calls startup, so the first compliance result is
        // already handled.
        TapTapCompliance.registerComplianceCallback(
                new TapTapComplianceCallback() {
                    @Override
                    public void onComplianceResult(int code, Map extra) {
                        Log.d("hf2017", "防沉迷错误码 ----" + code);
                        // 1001 switches to a fresh random user, 500 marks play allowed, 9002, 1200
                        // and any unlisted code show the tip, and 1000, 1030, 1050 and 1100 are
                        // only logged.
                        switch (code) {
                            case 1001:
                                Log.d("hf2017", "点击切换账号按钮");
                                switchUser();
                                break;
                            case 1000:
                                Log.d("hf2017", "防沉迷的登出");
                                break;
                            case 9002:
                                Log.d("hf2017", "实名过程中点击了关闭实名窗");
                                // 提示窗口显示出来
                                showAntiTip();
                                break;
                            case 500:
                                Log.d("hf2017", "玩家登录后判断可玩游戏...");
                                isAddictionFinished = true;
                                break;

                            // 实名过程当中的错误码
                            case 1030:
                                Log.d("hf2017", "未成年玩家当前无法进行游戏");
                                break;
                            case 1050:
                                Log.d("hf2017", "时长限制");
                                break;
                            case 1100:
                                Log.d("hf2017", "触发应用适龄提示的年龄设置无法游戏");
                                break;

                            // 网络问题
                            case 1200:
                                Log.d("hf2017", "网络问题");
                                showAntiTip();
                                break;

                            default:
                                Log.d("hf2017", "实名返回码走到default了");
                                // 提示窗口显示出来
                                showAntiTip();
                                break;
                        }
                    }
                });

    }

    /**
     * Only logs; no login is started here.
     */
    public void initLoginOnly() {
        Log.d("hf2017", "初始化认证登录...");
    }

    public void onColdSplashStarted() {
        coldSplashStarted = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        UmengHelper.preInit(getApplicationContext());
        // Exactly one of this branch and the one in onMainActivityCreated runs, provided the flag
        // does not change between the two calls.
        if (privacyAgreedBeforeAppOnCreate) {
            UmengHelper.init(getApplicationContext());
            initAdSdk();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onEnterMainGame() {
        // The tip view exists before compliance starts, so even a fast result can show it.
        setAntiAddictionTipView();
        antiAddictionLogin();
        super.onEnterMainGame();
    }

    @Override
    public void onMainActivityCreated(Activity activity, CommonJniAdapter jniAdapter) {
        super.onMainActivityCreated(activity, jniAdapter);
        // super runs first, then the ad and analytics setup if it was deferred, then TapTap init
        // and the compliance callback, in that order.
        if (!privacyAgreedBeforeAppOnCreate) {
            UmengHelper.init(getApplicationContext());
            initAdSdk();
        }
        initTapSdk();
        initLoginOnly();
        initAntiAddiction();
    }

    @Override
    public void onMainActivityHotStart() {
        super.onMainActivityHotStart();
        // Hot-start splash ads run only after a cold splash has started, and never when the user
        // comes back from clicking an ad.
        if (coldSplashStarted) {
            if (isBackFromAdClick()) {
                Log.i("hf2017", "用户点了广告再回来，这时候不展示开屏广告");
            } else {
                String code_id = getString(R.string.csj_splash_id);
                // An empty or missing splash id skips the hot splash entirely.
                if (code_id == null || code_id.length() <= 0) {
                    return;
                }
                Intent intent = new Intent(mMainActivity.getApplicationContext(), CSJHotSplashActivity.class);
                mMainActivity.startActivity(intent);
            }
        }
    }
}
