// Stand-in for the ad SDK: the app's privacy answers.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

public interface TTCustomController {
    MediationPrivacyConfig getMediationPrivacyConfig();
}
