// Stand-in for the account sign-in SDK's signed-in account.
package com.taptap.sdk.login;

public class TapTapAccount {
    private final AccessToken accessToken;

    TapTapAccount(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
