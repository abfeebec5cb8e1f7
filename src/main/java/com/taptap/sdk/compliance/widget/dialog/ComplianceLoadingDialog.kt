/*
 * A dialog fragment whose whole content is a bare ProgressBar built in code, so it shows a spinner
 * with no layout file and no text.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

internal class ComplianceLoadingDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)
}
