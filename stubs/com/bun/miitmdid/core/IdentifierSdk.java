// Stand-in for the device-id SDK's request call: ids derived from this device, delivered to OnSupport.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IdentifierSdk {
    /** Answers at once: the ids stay the same on this device (ANDROID_ID, else a saved random seed). */
    public static void requestIds(Context context, IIdentifierListener listener) {
        String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (seed == null || seed.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("device_id_sdk", Context.MODE_PRIVATE);
            seed = prefs.getString("seed", null);
            if (seed == null) {
                seed = UUID.randomUUID().toString();
                prefs.edit().putString("seed", seed).apply();
            }
        }
        final String deviceSeed = seed;
        final String pkg = context.getPackageName();
        // Answers at once and always reports support, while the real device-id SDK reads the ids
        // from the phone's system service and may report no support.
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return id("oaid:" + deviceSeed);
            }

            @Override
            public String getVAID() {
                return id("vaid:" + deviceSeed + ":" + pkg);
            }

            @Override
            public String getAAID() {
                return id("aaid:" + deviceSeed + ":" + pkg);
            }

            @Override
            public boolean isSupported() {
                return true;
            }
        });
    }

    private static String id(String source) {
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
