// Stand-in for the account sign-in SDK's access token: a MAC token pair (kid, macKey).
package com.taptap.sdk.login;

public class AccessToken {
    public final String kid;
    public final String macKey;
    public final String tokenType = "mac";
    public final String macAlgorithm = "hmac-sha-1";

    public AccessToken(String kid, String macKey) {
        this.kid = kid;
        this.macKey = macKey;
    }
}
