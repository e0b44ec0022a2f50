/*
 * Exposes app and device checks to a Unity game as static calls that return strings, reaching the
 * foreground Activity through Unity's player class by reflection. The identity calls return the
 * package name, a SHA-256 hex of a signing certificate and the installer package, while flags()
 * gathers debugger, tracer, hook, root and emulator tags into one comma list. Play Integrity
 * tokens need prepare() before request(), and the outcome arrives asynchronously and is read by
 * polling poll(); update() pairs with updateState() in the same way. Results sit in volatile
 * static strings so that callback and worker threads can hand them to the polling caller.
 */
package com.pririro.gate;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

/**
 * Unity'den çağrılan native köprü — Play Integrity token'ı, tamper
 * işaretleri ve Play in-app update.
 */
public final class RcGate {
    /**
     * Empty means no token outcome yet; request() resets it at the start of every attempt.
     */
    private static volatile String result = "";
    /**
     * Non-empty once preparation failed; the wait loop in request() stops as soon as this is set.
     */
    private static volatile String prepareError = "";
    /**
     * Null until a prepare success callback stores it; a later successful prepare replaces it.
     */
    private static volatile StandardIntegrityManager.StandardIntegrityTokenProvider provider;

    /**
     * Reads the static currentActivity field by reflection; it throws if the class or field is
     * absent, and every public caller catches that.
     */
    private static Activity activity() throws Exception {
        Class<?> up = Class.forName("com.unity3d.player.UnityPlayer");
        return (Activity) up.getField("currentActivity").get(null);
    }

    public static String packageName() {
        try { return activity().getPackageName(); } catch (Throwable t) { return ""; }
    }

    /** imza sertifikasının sha256 hex'i; okunamazsa "" */
    public static String signer() {
        try {
            Activity a = activity();
            PackageManager pm = a.getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // With several signers the APK contents signers are used, otherwise the signing
                // history; the last element of whichever array is chosen gets hashed.
                sigs = pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            // An empty array gives the same empty string as a failure, so callers cannot tell the
            // two apart.
            if (sigs == null || sigs.length == 0) return "";
            // dizideki son sertifika özetlenir
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(sigs[sigs.length - 1].toByteArray());
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the result has 64 characters; a
            // negative byte such as -1 prints as ff.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /** yükleyici paket adı — yoksa "none", hata halinde "error" */
    public static String installer() {
        try {
            Activity a = activity();
            PackageManager pm = a.getPackageManager();
            String p;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                p = pm.getInstallSourceInfo(a.getPackageName()).getInstallingPackageName();
            else
                p = pm.getInstallerPackageName(a.getPackageName());
            // The three outcomes stay distinct: an installer name, none when the system reports no
            // installer, and error when the lookup threw.
            return (p == null) ? "none" : p;
        } catch (Throwable t) { return "error"; }
    }

    /** Yaygın debugger/hook/root/emulator işaretleri — virgülle birleşik liste. */
    public static String flags() {
        // Each probe has its own try block, so an unreadable proc file only drops its own tag and
        // the later probes still run.
        StringBuilder f = new StringBuilder();
        try { // debugger
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) add(f, "debugger");
        } catch (Throwable ignored) {}
        try { // TracerPid
            BufferedReader br = new BufferedReader(new FileReader("/proc/self/status"));
            String l;
            while ((l = br.readLine()) != null) {
                // substring(10) skips the ten-character prefix TracerPid:, and any value other
                // than 0 means another process is tracing this one.
                if (l.startsWith("TracerPid:") && !l.substring(10).trim().equals("0")) add(f, "tracer");
            }
            br.close();
        } catch (Throwable ignored) {}
        try { // proc/maps imza taraması (frida/gadget/xposed/lsposed/substrate/riru)
            BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"));
            String l; boolean hit = false;
            // Lines are lowercased so the match ignores case, and the loop ends at the first
            // matching mapping.
            while ((l = br.readLine()) != null && !hit) {
                String s = l.toLowerCase();
                if (s.contains("frida") || s.contains("gadget") || s.contains("xposed")
                    || s.contains("lsposed") || s.contains("substrate") || s.contains("libriru")) hit = true;
            }
            br.close();
            if (hit) add(f, "hook");
        } catch (Throwable ignored) {}
        // root dosya yolları
        String[] r = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
                       "/data/adb/magisk", "/sbin/.magisk" };
        // The break stops at the first existing path, so root is added only once.
        for (String p : r) if (new File(p).exists()) { add(f, "root"); break; }
        // emulator parmak izleri
        String d = (Build.FINGERPRINT + " " + Build.HARDWARE + " " + Build.MODEL + " " + Build.PRODUCT)
            .toLowerCase();
        if (d.contains("generic") || d.contains("goldfish") || d.contains("ranchu")
            || d.contains("vbox86") || d.contains("emulator") || d.contains("sdk_gphone")
            || d.contains("nox") || d.contains("ldplayer") || d.contains("bluestacks")) add(f, "emulator");
        return f.toString();
    }

    /**
     * The substring test skips a tag already present; none of the five tags used contains another.
     * A comma goes only before a tag after the first, e.g. debugger then root gives debugger,root.
     */
    private static void add(StringBuilder f, String tag) {
        if (f.indexOf(tag) < 0) { if (f.length() > 0) f.append(','); f.append(tag); }
    }

    /** cloudProjectNumber: Google Cloud proje numarası. */
    public static void prepare(long cloudProjectNumber) {
        // An earlier failure is cleared, so that request() waits for this preparation.
        prepareError = "";
        try {
            StandardIntegrityManager sim = IntegrityManagerFactory.createStandard(activity().getApplicationContext());
            // Both outcomes arrive later on callbacks and set either provider or prepareError,
            // which is why request() has to wait.
            sim.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber)
                .build())
                .addOnSuccessListener(p -> provider = p)
                .addOnFailureListener(e -> prepareError = "prepare: " + e.getMessage());
        } catch (Throwable t) { prepareError = "prepare: " + t; }
    }

    /** Sonuç poll() ile alınır: "OK:<token>" ya da "ERR:<mesaj>"; provider en çok 8 sn beklenir. */
    public static void request(String requestHash) {
        // Cleared first so that poll() returns empty while this attempt runs.
        result = "";
        new Thread(() -> {
            try {
                // Checks every 100 ms for up to 8000 ms until the provider exists or preparation
                // reports a failure; an interrupt lands in the catch as an ERR result.
                long dl = System.currentTimeMillis() + 8000;
                while (provider == null && prepareError.isEmpty() && System.currentTimeMillis() < dl) Thread.sleep(100);
                if (provider == null) {
                    // After a plain timeout the message is provider not ready; after a failed
                    // prepare it carries that text, giving e.g. ERR:prepare: followed by the
                    // message.
                    result = "ERR:" + (prepareError.isEmpty() ? "provider not ready" : prepareError);
                    return;
                }
                // The token call is itself asynchronous, so the thread ends here and result is
                // filled later by one of the listeners.
                provider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                    .setRequestHash(requestHash)
                    .build())
                    .addOnSuccessListener(r -> result = "OK:" + r.token())
                    .addOnFailureListener(e -> result = "ERR:" + e.getMessage());
            } catch (Throwable t) { result = "ERR:" + t; }
        }).start();
    }

    /**
     * Empty means pending; any other value starts with OK: or ERR:.
     */
    public static String poll() { return result; }

    // ---------------------------------------------------------------------
    // Play in-app update
    // ---------------------------------------------------------------------
    private static AppUpdateManager updates;
    /**
     * Empty while a check is pending.
     */
    private static volatile String updateState = "";

    /** immediate=true → tam ekran zorunlu güncelleme; false → esnek indirme akışı.
     *  Sonuç updateState() ile yoklanır: none/started/downloaded/fail:<mesaj>. */
    public static void update(boolean immediate) {
        updateState = "";
        try {
            Activity a = activity();
            // Created on the first call and reused by every later one.
            if (updates == null)
                updates = AppUpdateManagerFactory.create(a.getApplicationContext());
            updates.getAppUpdateInfo().addOnSuccessListener(info -> {
                try {
                    // An update flow the app already started counts as available, so it is
                    // resumed.
                    boolean ok = info.updateAvailability()
                        == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
                        // yarım kalmış güncelleme akışı da sürdürülür
                        || info.updateAvailability()
                           == com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                    // When nothing is available or the requested type is not allowed, the state
                    // becomes none and no flow is started.
                    if (!ok || !info.isUpdateTypeAllowed(immediate
                        ? com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
                        : com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE)) {
                        updateState = "none";
                        return;
                    }
                    // Only the flexible path registers a listener: it sets downloaded and installs
                    // through completeUpdate(). Each flexible call adds another listener.
                    if (!immediate)
                        updates.registerListener(state -> {
                            if (state.installStatus()
                                == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
                                updateState = "downloaded";
                                updates.completeUpdate();
                            }
                        });
                    updates.startUpdateFlowForResult(info,
                        a,
                        AppUpdateOptions.newBuilder(
                            immediate ? com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
                                      : com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE).build(), 4711);
                    // Means the flow was launched, not that the user accepted it; downloaded can
                    // follow only on the flexible path.
                    updateState = "started";
                } catch (Throwable t) { updateState = "fail:" + t; }
            }).addOnFailureListener(e -> updateState = "fail:" + e.getMessage());
        } catch (Throwable t) { updateState = "fail:" + t; }
    }

    /**
     * Returns empty, none, started, downloaded or fail: followed by a message.
     */
    public static String updateState() { return updateState; }
}
