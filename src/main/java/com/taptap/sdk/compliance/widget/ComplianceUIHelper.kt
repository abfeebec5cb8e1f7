/*
 * Shows a loading dialog and centred custom toasts for the compliance flow, each method passing
 * its work to runOnMain, whose block may suspend. showLoading and dismissLoading share
 * loadingDialog: a new call dismisses and replaces the previous dialog, and the timed auto-dismiss
 * checks that field before acting.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.widget.dialog.ComplianceLoadingDialog
import kotlinx.coroutines.delay

internal object ComplianceUIHelper {

    /**
     * The one dialog currently tracked; null when none has been shown or after a successful
     * dismissal.
     */
    internal var loadingDialog: ComplianceLoadingDialog? = null

    fun dismissLoading() = runOnMain {
        try {
            // If dismissing throws, the next line is skipped and the field keeps the old dialog.
            loadingDialog?.dismissAllowingStateLoss()
            loadingDialog = null
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }
    }

    /**
     * The default duration is 15 * 1000 ms, so the dialog closes itself after 15 seconds unless it
     * is replaced or dismissed earlier.
     */
    fun showLoading(activity: Activity, duration: Long = 15 * 1000L) = runOnMain {
        loadingDialog?.dismissAllowingStateLoss()
        val shown = ComplianceLoadingDialog()
        loadingDialog = shown
        try {
            loadingDialog?.show(activity.fragmentManager, "ComplianceLoadingDialog")
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }
        // After the wait, the dialog is dismissed only if no later call has replaced it.
        delay(duration)
        if (loadingDialog === shown) dismissLoading()
    }

    fun showToast(context: Context, message: String) = runOnMain {
        Toast(context).apply {
            view = LayoutInflater.from(context).inflate(R.layout.compliance_view_toast_message, null)
                .apply {
                    findViewById<TextView>(R.id.tv_toast_message).text = message
                }
            duration = Toast.LENGTH_SHORT
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }

    fun showToast(context: Context, message: Int) = runOnMain {
        Toast(context).apply {
            view = LayoutInflater.from(context).inflate(R.layout.compliance_view_toast_message, null)
                .apply {
                    // This overload takes a string resource id and resolves it through the
                    // context's resources before display.
                    findViewById<TextView>(R.id.tv_toast_message).text = context.resources.getString(message)
                }
            duration = Toast.LENGTH_SHORT
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }
}
