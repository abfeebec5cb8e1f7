// Stand-in for the ad SDK: progress of the app a download ad installs.
package com.bytedance.sdk.openadsdk;

public interface TTAppDownloadListener {
    void onIdle();
    void onDownloadActive(long total, long curr, String file, String app);
    void onDownloadPaused(long total, long curr, String file, String app);
    void onDownloadFailed(long total, long curr, String file, String app);
    void onDownloadFinished(long total, String file, String app);
    void onInstalled(String file, String app);
}
