/*
 * Builds a Robolectric phone with a status bar and three-button navigation, a package signed by
 * two certificates and installed from the Play Store, and a fake Play update with version code 2.
 * It then points UnityPlayer at the activity, calls GestureEdges and RcGate in turn and prints
 * each result. Integrity and update results come from Play callbacks run on the main looper, so
 * those reads go through Phone.await or Phone.idle.
 */
package com.pririro.gate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;
import android.provider.Settings;

import com.fensarel.update.GestureEdges;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import playstore.ShadowAppUpdateManagerFactory;

/**
 * Does Unity's part and no more: holds an Activity as a phone would, puts it in
 * UnityPlayer.currentActivity and calls every job as the game's scripts do, printing each result.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Phone.threeButtonNavigation(true);
        Activity a = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // With this setting written, navMode gives 0 instead of the -1 it gives when the setting
        // is absent.
        Settings.Secure.putInt(a.getContentResolver(), "navigation_mode", 0);
        Phone.install(a, new Signature(new byte[] { 1 }), new Signature(new byte[] { 2 }));
        // Without an install source, installer gives "error" instead of this package name.
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), null, "com.android.vending");
        FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.fake(a);
        // With no update type given, the fake allows both the immediate flow and the flexible
        // flow, so both update calls below can start.
        store.setUpdateAvailable(2);
        UnityPlayer.currentActivity = a;

        print("GestureEdges.navInsets()", Arrays.toString(GestureEdges.navInsets(a)));
        print("GestureEdges.navMode()", GestureEdges.navMode(a));
        GestureEdges.immersive(a);
        // Lets the main looper apply the window changes before the insets are read again.
        Phone.idle();
        print("GestureEdges.immersive(); navInsets()", Arrays.toString(GestureEdges.navInsets(a)));
        // Groups of four become left, top, width and height, so 0,600,48,400 gives
        // Rect(0,600,48,1000) and 1032,600,48,400 gives Rect(1032,600,1080,1000).
        GestureEdges.exclude(a, new int[] { 0, 600, 48, 400, 1032, 600, 48, 400 });
        print("GestureEdges.exclude(); exclusion rects", a.getWindow().getDecorView().getSystemGestureExclusionRects());

        print("RcGate.packageName()", RcGate.packageName());
        print("RcGate.signer()", RcGate.signer());
        print("RcGate.installer()", RcGate.installer());
        print("RcGate.flags()", RcGate.flags());

        RcGate.prepare(123456789012L);
        RcGate.request("c2NvcmU9NDI");
        // This read comes before the looper has run any callback, so it may still be empty; the
        // next read idles the looper until it is not.
        print("RcGate.poll()", RcGate.poll());
        print("RcGate.poll() later", Phone.await(RcGate::poll));

        RcGate.update(true);
        print("RcGate.update(true); updateState()", Phone.await(RcGate::updateState));
        store.userRejectsUpdate();
        RcGate.update(false);
        print("RcGate.update(false); updateState()", Phone.await(RcGate::updateState));
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        Phone.idle();
        print("user accepts, download completes; updateState()", RcGate.updateState());
        Phone.threeButtonNavigation(false);
    }

    /**
     * Concatenation prints an array as its identity, so the callers pass arrays through
     * Arrays.toString first.
     */
    private static void print(String call, Object returned) {
        System.out.println(call + " -> " + returned);
    }
}
