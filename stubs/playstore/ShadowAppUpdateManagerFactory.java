/*
 * create returns one shared FakeAppUpdateManager, built from the first context given, instead of
 * the library's Play Store-backed manager.
 */
package playstore;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store app's update service, which can't be had here: a Robolectric shadow
 * that hands AppUpdateManagerFactory.create on to the app-update library's own
 * FakeAppUpdateManager. The example and the tests reach that instance through fake(context).
 * Robolectric resets no shadow named in robolectric.properties, so the tests call reset().
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static FakeAppUpdateManager fake;

    public static FakeAppUpdateManager fake(Context context) {
        if (fake == null) fake = new FakeAppUpdateManager(context.getApplicationContext());
        return fake;
    }

    @Implementation
    protected static AppUpdateManager create(Context context) {
        return fake(context);
    }

    public static void reset() {
        fake = null;
    }
}
