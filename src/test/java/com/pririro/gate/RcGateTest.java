/*
 * Tests RcGate's static calls as a Unity script makes them: package name, signer, installer,
 * emulator flags, integrity tokens through the stub integrity shadow and updates through
 * FakeAppUpdateManager. RcGate keeps its state in static fields, so before each test
 * asUnityHoldsIt clears result and prepareError to empty strings and provider and updates to null.
 * It also points UnityPlayer at this test's activity and drops the shared fake. Asynchronous
 * results are read through Phone.await.
 */
package com.pririro.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import playstore.ShadowAppUpdateManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class RcGateTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Before
    public void asUnityHoldsIt() throws Exception {
        // The names must match RcGate's private fields; a rename there fails every test here with
        // NoSuchFieldException.
        for (String f : new String[] { "result", "prepareError" }) field(f, "");
        for (String f : new String[] { "provider", "updates" }) field(f, null);
        UnityPlayer.currentActivity = activity;
        // The next fake(activity) or factory create then builds a new fake on this test's
        // activity, with no update left from an earlier test.
        ShadowAppUpdateManagerFactory.reset();
    }

    private static void field(String name, Object value) throws Exception {
        java.lang.reflect.Field f = RcGate.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void packageNameOfTheCurrentActivity() {
        // Robolectric's default package name for the test application.
        assertEquals("org.robolectric.default", RcGate.packageName());
        UnityPlayer.currentActivity = null;
        assertEquals("", RcGate.packageName());
    }

    @Test
    public void signerIsTheSha256OfTheNewestCertificate() {
        Phone.install(activity, new Signature(new byte[] { 1 }), new Signature(new byte[] { 2 }));
        // Sixty-four lowercase hex characters computed from the second signature, the newest in
        // the history.
        assertEquals("dbc1b4c900ffe48d575b5da5c638040125f65db0fe3e24494b76ea986457d986", RcGate.signer());
        Phone.install(activity);
        // A package installed again with no signatures gives an empty string, not an error.
        assertEquals("", RcGate.signer());
    }

    @Test
    public void installerIsTheInstallingPackageNoneOrError() {
        // Three outcomes: "error" while no install source is recorded, the installer's name, and
        // "none" for a null installer.
        assertEquals("error", RcGate.installer());
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        assertEquals("com.android.vending", RcGate.installer());
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, null);
        assertEquals("none", RcGate.installer());
    }

    @Test
    public void flagsNameAnEmulatorOnce() {
        assertEquals("", RcGate.flags());
        ShadowBuild.setModel("generic sdk_gphone emulator");
        // flags names emulator a single time for this model string.
        assertEquals("emulator", RcGate.flags());
    }

    @Test
    public void integrityTokenCarriesTheRequestHash() throws Exception {
        RcGate.prepare(123456789L);
        RcGate.request("hash-1");
        // The first three characters, "OK:", are dropped below, leaving the stub's unpadded
        // base64url token, which Java's URL decoder accepts without padding.
        String r = Phone.await(RcGate::poll);
        assertTrue(r, r.startsWith("OK:"));
        String payload = new String(Base64.getUrlDecoder().decode(r.substring(3)), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains("\"requestHash\":\"hash-1\""));
    }

    @Test
    public void integrityFailsForAnUnknownCloudProject() throws Exception {
        // The stub refuses 0, and the failure is reported when request is polled, prefixed
        // "ERR:prepare: ".
        RcGate.prepare(0);
        RcGate.request("hash-1");
        String r = Phone.await(RcGate::poll);
        assertTrue(r, r.startsWith("ERR:prepare: "));
    }

    @Test
    public void updateIsNoneWithoutAnAllowedUpdate() throws Exception {
        // No update has been set on the fake, so the first call gives "none". The second gives
        // "none" too because only a flexible update is allowed.
        RcGate.update(true);
        assertEquals("none", Phone.await(RcGate::updateState));
        ShadowAppUpdateManagerFactory.fake(activity).setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        RcGate.update(true);
        assertEquals("none", Phone.await(RcGate::updateState));
    }

    @Test
    public void immediateUpdateStartsTheFlow() throws Exception {
        FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.fake(activity);
        store.setUpdateAvailable(2);
        RcGate.update(true);
        assertEquals("started", Phone.await(RcGate::updateState));
        // "started" with the immediate flow showing means RcGate chose the immediate type for
        // true.
        assertTrue(store.isImmediateFlowVisible());
    }

    @Test
    public void flexibleUpdateInstallsOnceDownloaded() throws Exception {
        FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.fake(activity);
        store.setUpdateAvailable(2);
        RcGate.update(false);
        assertEquals("started", Phone.await(RcGate::updateState));
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        // Phone.await would return at once on the earlier "started", so the looper is idled
        // directly before the state is read.
        Phone.idle();
        assertEquals("downloaded", RcGate.updateState());
        // The install splash screen showing means RcGate began the install once the download
        // completed.
        assertTrue(store.isInstallSplashScreenVisible());
    }
}
