/*
 * Prepares device state for the tests and the example through Robolectric. It sets the bars by
 * reflection into Robolectric's SystemUi, installs the package with given signatures and runs the
 * main looper. idle and await let callers see Play task results whose callbacks run on that
 * looper.
 */
package com.pririro.gate;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** Sets up what a phone holds and runs its main looper, for the tests and the example. */
public final class Phone {
    private Phone() {}

    /** A status bar and a three-button navigation bar on the default display, or no bars again. */
    public static void threeButtonNavigation(boolean on) throws ReflectiveOperationException {
        // Members are found by name and opened with setAccessible, so a Robolectric without this
        // class or these members fails here with ReflectiveOperationException.
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        Method forDisplay = ui.getDeclaredMethod("systemUiForDefaultDisplay");
        forDisplay.setAccessible(true);
        for (Method set : ui.getDeclaredMethods()) {
            if (!set.getName().equals("setBehavior")) continue;
            set.setAccessible(true);
            set.invoke(forDisplay.invoke(null), constant(ui, on ? "STANDARD_STATUS_BAR" : "NO_STATUS_BAR"),
                constant(ui, on ? "THREE_BUTTON_NAVIGATION" : "NO_NAVIGATION_BAR"));
        }
    }

    /**
     * Reads a static field, so null is passed as the receiver.
     */
    private static Object constant(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Installs the activity's package signed by the given certificate history, oldest first; none leaves it unsigned. */
    public static void install(Activity a, Signature... history) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = a.getPackageName();
        // With no history, signingInfo stays null and RcGate.signer gives an empty string.
        if (history.length > 0) {
            pi.signingInfo = new SigningInfo();
            // The last entry, the newest, becomes the current signature, and the whole history
            // becomes the past certificates.
            shadowOf(pi.signingInfo).setSignatures(new Signature[] { history[history.length - 1] });
            shadowOf(pi.signingInfo).setPastSigningCertificates(history);
        }
        PackageManager pm = a.getPackageManager();
        // A second install under the same name replaces the first, which RcGateTest uses when it
        // installs unsigned after signed.
        shadowOf(pm).installPackage(pi);
    }

    /** Runs what is posted to the main looper, as the phone's main thread would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game's script reads once the main looper has run the Play callbacks. */
    public static String await(Supplier<String> poll) throws InterruptedException {
        // Stops at the first non-empty poll or after 200 rounds of 50 ms, about 10 seconds. After
        // that it returns whatever poll gives, which may be empty.
        for (int i = 0; i < 200 && poll.get().isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        return poll.get();
    }
}
