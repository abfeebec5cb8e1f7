// Stand-in for the ad SDK: main-looper posting and the plain placeholder views of the ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class Ui {
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void postDelayed(Runnable r, long millis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, millis);
    }

    // tick(seconds left), from seconds down to 0, one second apart at fixed times.
    static void countdown(int seconds, IntConsumer tick) {
        long end = SystemClock.uptimeMillis() + seconds * 1000L;
        for (int left = seconds; left >= 0; left--) {
            int l = left;
            new Handler(Looper.getMainLooper()).postAtTime(() -> tick.accept(l), end - l * 1000L);
        }
    }

    static int px(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String s) {
        TextView v = new TextView(c);
        v.setText(s);
        v.setTextColor(Color.WHITE);
        int p = px(c, 6);
        v.setPadding(p, p, p, p);
        return v;
    }

    static TextView control(Context c, String label, String desc, View.OnClickListener l) {
        TextView v = text(c, label);
        v.setBackgroundColor(Color.BLACK);
        v.setContentDescription(desc);
        v.setOnClickListener(l);
        return v;
    }

    // A grey area labelled "广告" that is itself the click control.
    static FrameLayout panel(Context c, String desc, View.OnClickListener l) {
        FrameLayout p = new FrameLayout(c);
        p.setBackgroundColor(Color.DKGRAY);
        p.setContentDescription(desc);
        p.setOnClickListener(l);
        add(p, text(c, "广告"), Gravity.CENTER);
        return p;
    }

    static void add(FrameLayout parent, View child, int gravity) {
        parent.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
    }

    static void detach(View v) {
        if (v != null && v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }
}
