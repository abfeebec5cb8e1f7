// Stand-in for the account sign-in SDK's access token: a MAC token pair (kid, macKey).
package com.taptap.sdk.login;

public class AccessToken {
    public final String kid;
    public final String macKey;

    public AccessToken(String kid, String macKey) {
        this.kid = kid;
        this.macKey = macKey;
    }
}
