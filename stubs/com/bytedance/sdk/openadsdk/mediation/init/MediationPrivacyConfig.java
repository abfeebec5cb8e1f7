// Stand-in for the ad SDK: the privacy answers for mediated ads.
package com.bytedance.sdk.openadsdk.mediation.init;

public interface MediationPrivacyConfig {
    boolean isProgrammaticRecommend();
    boolean isLimitPersonalAds();
}
