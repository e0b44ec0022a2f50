/*
 * Checks GestureEdges against Robolectric activities: the bar insets under three-button
 * navigation, the navigation_mode secure setting, the window state that immersive leaves, and how
 * exclude turns a flat int array into exclusion rects. The insets test builds its own visible
 * activity after turning the bars on. It turns them off in finally, so the other tests, which use
 * the shared activity field, see no bars.
 */
package com.fensarel.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import com.pririro.gate.Phone;

@RunWith(RobolectricTestRunner.class)
public class GestureEdgesTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void navInsetsGivesTheBarsSizeBeforeAndAfterImmersive() throws Exception {
        Phone.threeButtonNavigation(true);
        try {
            Activity a = Robolectric.buildActivity(Activity.class).setup().visible().get();
            assertArrayEquals(new int[] { 0, 0, 0, 48 }, GestureEdges.navInsets(a));
            GestureEdges.immersive(a);
            Phone.idle();
            // The same 48 is expected after immersive, so navInsets reports the bar's size even
            // while the bar is hidden.
            assertArrayEquals(new int[] { 0, 0, 0, 48 }, GestureEdges.navInsets(a));
        } finally {
            Phone.threeButtonNavigation(false);
        }
    }

    @Test
    public void navModeReadsTheSecureSettingOrMinusOne() {
        // Nothing has written the setting on this activity's resolver yet, so this checks the
        // fallback.
        assertEquals(-1, GestureEdges.navMode(activity));
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 2);
        assertEquals(2, GestureEdges.navMode(activity));
    }

    @Test
    public void immersiveHidesTheBarsUntilASwipe() {
        GestureEdges.immersive(activity);
        Window w = activity.getWindow();
        // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, and the 2 below is
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE.
        assertEquals(1, w.getAttributes().layoutInDisplayCutoutMode);
        assertFalse(w.decorFitsSystemWindows());
        assertEquals(2, w.getInsetsController().getSystemBarsBehavior());
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Masking with the two bar types checks only that both bars are requested hidden and
        // ignores other inset types.
        assertEquals(0, w.getInsetsController().getRequestedVisibleTypes() & bars);
    }

    @Test
    public void excludeUsesCompleteGroupsAndReplacesTheList() {
        View v = activity.getWindow().getDecorView();
        // Ten numbers give two whole groups of left, top, width and height, so 1,2,3,4 gives
        // Rect(1,2,4,6) and the trailing 7,7 is dropped.
        GestureEdges.exclude(activity, new int[] { 1, 2, 3, 4, 10, 20, 30, 40, 7, 7 });
        assertEquals(Arrays.asList(new Rect(1, 2, 4, 6), new Rect(10, 20, 40, 60)), v.getSystemGestureExclusionRects());
        // An empty array clears the earlier rects, so each call replaces the list rather than
        // adding to it.
        GestureEdges.exclude(activity, new int[0]);
        assertEquals(Collections.emptyList(), v.getSystemGestureExclusionRects());
    }
}
