/*
 * Sets a static instance, listens to every activity's lifecycle and keeps the shell's state.
 * onCreate must run before any storage use: it opens HFLocalStorage, raises the stored launch
 * count and notes earlier consent. MainActivity then registers itself and the JNI adapter, and a
 * count of started activities tells when the app leaves and comes back with it. Permission
 * requests are spaced by a stored time and answered through one pending listener.
 */
package cn.selmeza.common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Application of the game shell: launch count, privacy consent, the main activity and its
 * foreground state, ad clicks and the runtime permissions.
 */
public class CommonApp extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String KEY_PRIVACY_AGREED = "hf_privacy_agreed";
    private static final String KEY_LAUNCH_CNT = "hf_launch_time_cnt";
    private static final String KEY_PERMISSION_TIME = "hf_permission_request_time";
    /**
     * 48 hours: 48 × 3600 × 1000 = 172,800,000 ms.
     */
    private static final long PERMISSION_COOL_TIME = 48 * 3600 * 1000L;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int PERMISSION_REQUEST_CODE = 1024;

    private static CommonApp sApp;

    protected Activity mMainActivity;
    /**
     * Read once in onCreate, so it stays false for the whole first run even after the user agrees.
     */
    protected boolean privacyAgreedBeforeAppOnCreate = false;
    private CommonJniAdapter mJniAdapter;
    private int mLaunchTimeCnt;
    private int mStartedActivities = 0;
    /**
     * Stays 0 until the main activity first leaves the foreground, so the cold start is not taken
     * for a return.
     */
    private long mLeaveAppTime = 0L;
    // set by an ad click, cleared when the main activity resumes
    private boolean mAdClickedSinceResume = false;
    private PermissionInterface mPermissionInterface;

    public static CommonApp getApp() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        registerActivityLifecycleCallbacks(this);
        // Must come before any getItem or setItem, here and in MainActivity, since storage uses
        // the preferences object that only init sets.
        HFLocalStorage.init(this);
        String cnt = HFLocalStorage.getItem(KEY_LAUNCH_CNT);
        // Absent counts as 0, so the first launch stores 1 and the fourth stores 4.
        mLaunchTimeCnt = (cnt == null ? 0 : Integer.parseInt(cnt)) + 1;
        HFLocalStorage.setItem(KEY_LAUNCH_CNT, String.valueOf(mLaunchTimeCnt));
        privacyAgreedBeforeAppOnCreate = HFLocalStorage.getItem(KEY_PRIVACY_AGREED) != null;
    }

    public void onMainActivityCreated(Activity activity, CommonJniAdapter jniAdapter) {
        mMainActivity = activity;
        mJniAdapter = jniAdapter;
        // Covers both paths in MainActivity: an agreed first launch saves consent, and a later
        // launch rewrites it.
        HFLocalStorage.setItem(KEY_PRIVACY_AGREED, "1");
    }

    public void onEnterMainGame() {
    }

    public void onMainActivityHotStart() {
    }

    public CommonJniAdapter getJniAdapter() {
        return mJniAdapter;
    }

    public int getLaunchTimeCnt() {
        return mLaunchTimeCnt;
    }

    public long getLeaveAppTime() {
        return mLeaveAppTime;
    }

    public void updateAdClickTime() {
        mAdClickedSinceResume = true;
    }

    public boolean isBackFromAdClick() {
        return mAdClickedSinceResume;
    }

    public void exitGame() {
        if (mMainActivity != null) {
            mMainActivity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    public void checkAndRequestPermissions(Activity activity, PermissionInterface permissionInterface) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        String askedAt = HFLocalStorage.getItem(KEY_PERMISSION_TIME);
        long now = System.currentTimeMillis();
        // Returns without asking when nothing is missing or the last request was under 48 hours
        // ago. For example, asking 47 hours back gives 47 < 48, so the listener hears
        // onAlreadyGetAllPermissionsOrInColdTime.
        if (missing.isEmpty() || (askedAt != null && now - Long.parseLong(askedAt) < PERMISSION_COOL_TIME)) {
            permissionInterface.onAlreadyGetAllPermissionsOrInColdTime();
            return;
        }
        // Saved before the request, so the wait starts whatever the user answers.
        HFLocalStorage.setItem(KEY_PERMISSION_TIME, String.valueOf(now));
        mPermissionInterface = permissionInterface;
        activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        permissionInterface.onWaitPermissionsResult();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Taken and cleared before the code check, so any result drops the listener and each one
        // is answered at most once.
        PermissionInterface permissionInterface = mPermissionInterface;
        mPermissionInterface = null;
        if (requestCode == PERMISSION_REQUEST_CODE && permissionInterface != null) {
            permissionInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The app comes back to the foreground with the main activity after it had left it.
        if (mStartedActivities++ == 0 && activity == mMainActivity && mLeaveAppTime > 0) {
            onMainActivityHotStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == mMainActivity) {
            mAdClickedSinceResume = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The main activity left the foreground: no other activity of the app is started.
        if (--mStartedActivities == 0 && activity == mMainActivity) {
            mLeaveAppTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
