// Stand-in for the ad SDK: the request for one ad slot.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    String codeId;
    TTAdLoadType loadType;
    int adCount = 1;
    float expressWidth, expressHeight;
    int imageWidth, imageHeight;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }
        public Builder setAdLoadType(TTAdLoadType type) { slot.loadType = type; return this; }
        public Builder setAdCount(int count) { slot.adCount = count; return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { slot.expressWidth = w; slot.expressHeight = h; return this; }
        public Builder setImageAcceptedSize(int w, int h) { slot.imageWidth = w; slot.imageHeight = h; return this; }
        public AdSlot build() { return slot; }
    }
}
