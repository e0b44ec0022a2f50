package playstore;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the Play Store app's update service, which can't be had here: a Robolectric shadow
 * that hands AppUpdateManagerFactory.create on to the app-update library's own
 * FakeAppUpdateManager. The example and the tests reach that instance through fake(context).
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

    @Resetter
    public static void reset() {
        fake = null;
    }
}
