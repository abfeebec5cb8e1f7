// Stand-in for the account sign-in SDK: signs the player in without UI and issues a fresh MAC token pair.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TapTapLogin {
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private TapTapLogin() {
    }

    /**
     * Ignores the activity and the scopes and always succeeds, posting the account to the main
     * thread with no sign-in screen, unlike the TapTap SDK, which opens an authorization page and
     * can report a cancel or a failure.
     */
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        AccessToken token = new AccessToken(random(8), random(20));
        ISSUED.put(token.kid, token.macKey);
        TapTapAccount account = new TapTapAccount(token);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(account));
    }

    /** The macKey issued with this kid, or null; the compliance server stand-in checks MACs with it. */
    public static String macKeyFor(String kid) {
        return kid == null ? null : ISSUED.get(kid);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
