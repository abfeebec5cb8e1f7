// Stand-in for the account sign-in SDK's signed-in account.
package com.taptap.sdk.login;

public class TapTapAccount {
    private final AccessToken accessToken;
    private final String openId;
    private final String name;

    TapTapAccount(AccessToken accessToken, String openId, String name) {
        this.accessToken = accessToken;
        this.openId = openId;
        this.name = name;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getName() {
        return name;
    }
}
