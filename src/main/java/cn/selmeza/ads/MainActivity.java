/*
 * Builds the adapter that links the script to the ad manager, then passes it and the activity to
 * CommonApp. This happens at once when consent is stored, and from the dialog's agree button
 * otherwise. Declining finishes the activity and kills the process. Permission results are passed
 * on to the app.
 */
package cn.selmeza.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

import cn.selmeza.common.CommonApp;
import cn.selmeza.common.CommonJniAdapter;
import cn.selmeza.common.HFLocalStorage;

/**
 * The launcher: hosts the game's view, asks for privacy consent on a first launch, then hands itself
 * to the app.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        // Built before the consent check because the constructor makes it the static instance the
        // script's entry points use; both branches hand over this same object.
        final CommonJniAdapter adapter = new CommonJniAdapter(this, new AdsMgr(this));
        // onMainActivityCreated is the only writer of this key, and it stores "1".
        if (HFLocalStorage.getItem(CommonApp.KEY_PRIVACY_AGREED) != null) {
            CommonApp.getApp().onMainActivityCreated(this, adapter);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.privacy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_agree,
                        (dialog, which) -> CommonApp.getApp().onMainActivityCreated(this, adapter))
                .setNegativeButton(R.string.privacy_decline, (dialog, which) -> {
                    finish();
                    Process.killProcess(Process.myPid());
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CommonApp.getApp().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
