package com.fensarel.update;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture-kenar yardımcısı — yalnızca Android: nav bar ölçüsü, tam ekran
 * (immersive) ve gesture exclusion rect'leri. Hata halinde hiçbir şey
 * yapmaz (player çökmez).
 */
public final class GestureEdges {
    private GestureEdges() {}

    /** {left, top, right, bottom} nav bar ölçüleri (px); okunamazsa 0. */
    public static int[] navInsets(final Activity act) {
        int[] out = new int[] { 0, 0, 0, 0 };
        try {
            View v = act.getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets wi = v.getRootWindowInsets();
                if (wi != null) {
                    // Sizes are read while ignoring visibility, so the result stays the same after
                    // immersive() hides the bars instead of dropping to 0.
                    Insets nb = wi.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                    out[0] = nb.left; out[1] = nb.top; out[2] = nb.right; out[3] = nb.bottom;
                }
            } else {
                WindowInsets wi = v.getRootWindowInsets();
                if (wi != null) {
                    // Stable insets also ignore whether the bars are currently shown. Top is left
                    // at 0 on this path.
                    out[0] = wi.getStableInsetLeft(); out[1] = 0;
                    out[2] = wi.getStableInsetRight();
                    out[3] = wi.getStableInsetBottom();
                }
            }
        } catch (Throwable ignored) { /* hata halinde 0'lar döner */ }
        return out;
    }

    /** Secure "navigation_mode" ayarı (0=3-düğme, 2=gesture, -1=bilinmiyor). */
    public static int navMode(final Activity act) {
        try {
            // -1 is returned both when the setting is missing and when reading it fails.
            return Settings.Secure.getInt(act.getContentResolver(), "navigation_mode", -1);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Edge-to-edge + display-cutout + sistem barları gizle (sticky immersive).
     *  Window API'leri UI thread'inde çağrılır; hata halinde hiçbir şey olmaz
     *  (player çökmez). */
    public static void immersive(final Activity act) {
        if (act == null) return;
        // Window and decor view calls must run on the UI thread, so this is posted through the
        // activity.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Window w = act.getWindow();
                    // API 28+: kesimli (notch) alan kullanımı
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams a = w.getAttributes();
                        a.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        w.setAttributes(a);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Content is laid out behind the system bars rather than inset by them.
                        w.setDecorFitsSystemWindows(false);
                        WindowInsetsController c = w.getInsetsController();
                        if (c != null) {
                            // A swipe shows the bars only temporarily, and they hide again on
                            // their own.
                            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                            c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        }
                    } else {
                        w.getDecorView().setSystemUiVisibility(legacyImmersiveFlags());
                    }
                } catch (Throwable ignored) { /* yalnız kozmetik */ }
            }
        });
    }

    /**
     * The LAYOUT_* flags keep the layout full-size when the bars hide or reappear.
     * IMMERSIVE_STICKY re-hides the bars after a swipe.
     */
    @SuppressWarnings("deprecation")
    private static int legacyImmersiveFlags() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
             | View.SYSTEM_UI_FLAG_FULLSCREEN
             | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /** Verilen düz (x,y,w,h) dörtlüleri dizisini (px) decor view'a gesture
     *  exclusion rect olarak verir; önceki listenin yerine geçer. API 29+.
     *  Eksik kalan son dörtlü yok sayılır. */
    public static void exclude(final Activity act, final int[] xywh) {
        if (act == null || xywh == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                View v = act.getWindow().getDecorView();
                List<Rect> l = new ArrayList<Rect>();
                // Only complete groups of four are used. An array of length 6 yields one rect, and
                // an empty array yields an empty list.
                for (int k = 0; k + 3 < xywh.length; k += 4)
                    l.add(new Rect(xywh[k], xywh[k + 1], xywh[k] + xywh[k + 2], xywh[k + 1] + xywh[k + 3]));
                // This replaces any earlier list. An empty list therefore removes all exclusions.
                v.setSystemGestureExclusionRects(l);
            }
        });
    }
}
