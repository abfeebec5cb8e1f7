// Stand-in for the ad SDK: the app's settings given to TTAdSdk.init.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    String appId, appName;
    boolean useMediation, debug, supportMultiProcess;
    TTCustomController customController;

    public static class Builder {
        private final TTAdConfig c = new TTAdConfig();

        public Builder appId(String v) { c.appId = v; return this; }
        public Builder useMediation(boolean v) { c.useMediation = v; return this; }
        public Builder appName(String v) { c.appName = v; return this; }
        public Builder debug(boolean v) { c.debug = v; return this; }
        public Builder supportMultiProcess(boolean v) { c.supportMultiProcess = v; return this; }
        public Builder customController(TTCustomController v) { c.customController = v; return this; }
        public TTAdConfig build() { return c; }
    }
}
