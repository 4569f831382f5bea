/*
 * Robolectric tests of the in-app update path, run against a local control-plane server: a
 * published release is checked, offered in a dialog, downloaded into the app's files directory,
 * verified and handed to the package installer. setUp fills the artifact with seeded random bytes,
 * signs in, lets the shadow package manager accept install requests and gives the installed
 * package a signing record. archiveSays makes the shadow report a chosen version for the
 * download's target path, so each test decides what the archive parser will see. The tests cover
 * the full path, a download that races a queued check, a complete file already on disk, a corrupt
 * partial file, an archive that is not newer and offers the policy rejects.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.ixrolio.user.server.ControlPlaneServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * One signer is shared by the installed app and every faked archive, so the two signing
     * records match unless a test changes keys.
     */
    private static final Signature SIGNER = new Signature(new byte[] {0x30, 0x11, 0x22, 0x33});
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The artifact's contents are filled in setUp; its 200,000 bytes are large enough to be more
     * than a trivial body.
     */
    private final byte[] apk = new byte[200_000];
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same artifact bytes on every run, so hash checks and byte
        // comparisons are reproducible.
        new Random(7).nextBytes(apk);
        server = UiWait.signedIn(new ControlPlaneServer());
        PackageManager pm = app.getPackageManager();
        // Makes the shadow report that this app may request package installs, so the install step
        // is not stopped by that check.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // Gives the installed package the same signers that archiveSays reports for the downloaded
        // file.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing();
    }

    @After
    public void tearDown() {
        // Cleared so a value set during this test does not leak into later tests in the same JVM.
        System.clearProperty("ixrolio.api");
        server.stop();
    }

    /**
     * Returns a new SigningInfo whose current and past signers are both SIGNER.
     */
    private static SigningInfo signing() {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {SIGNER});
        shadowOf(info).setPastSigningCertificates(new Signature[] {SIGNER});
        return info;
    }

    /** What the system's archive parser reports for the downloaded file. */
    private File archiveSays(int versionCode) {
        // The shadow matches archive info by absolute path, so this must be the path the download
        // writes; the tests read this file and compare the manager's returned file against it.
        File target = new File(app.getFilesDir(), "updates/orbitavpn-217.apk");
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        // The reported version is set independently of the published release, which lets a test
        // make the archive claim an older version than the offer did.
        info.setLongVersionCode(versionCode);
        info.signingInfo = signing();
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(), info);
        return target;
    }

    /** Resume checks, the offer dialog's download, then READY. */
    private UserReleaseActivity downloadOffered(int state) throws Exception {
        // setup() runs create, start and resume, and the resume's update check leads to the offer
        // dialog.
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        // Waits until a dialog exists, then taps its download button by label.
        UiWait.click(UiWait.until(ShadowDialog::getLatestDialog).getWindow().getDecorView(), "Скачать");
        // Polls until the gate reaches the caller's state, READY when verification accepts the
        // file and FAILED when it refuses it.
        UiWait.until(() -> a.updates.state() == state);
        return a;
    }

    @Test
    public void newerVersionIsOfferedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        server.publishRelease(217, "2.17", apk, false);
        File target = archiveSays(217);
        UserReleaseActivity a = downloadOffered(AppUpdateGate.READY);
        // The stored file is exactly the published artifact, byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));

        a.showSettings();
        // The install button lives on the settings stage, so settings is shown before the tap.
        UiWait.click(a.stage, "Установить");
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        // Exactly one installer session is opened, and it is for this app's own package.
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // The system asks the user to confirm; the started install is no failure.
        Intent confirm = UiWait.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        // The gate is still READY after the confirmation activity starts.
        assertEquals(AppUpdateGate.READY, a.updates.state());
    }

    @Test
    public void aDownloadTappedWhileACheckIsQueuedIsNotTurnedBackIntoAnOffer() throws Exception {
        server.publishRelease(217, "2.17", apk, false);
        archiveSays(217);
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        UiWait.until(() -> a.updates.state() == AppUpdateGate.AVAILABLE);
        server.publishRelease(218, "2.18", apk, false); // 2.17's file is gone from the server
        List<Integer> seen = new ArrayList<>();
        // Records every state the gate announces, so a brief return to AVAILABLE would be caught
        // even though the final state is FAILED.
        a.updates.setListener(() -> seen.add(a.updates.state()));
        a.updates.checkInBackground(); // as on the next resume
        a.updates.startDownload(); // 2.17, tapped before the check's answer reaches the main thread
        // The 2.17 download fails because the server now holds only 2.18's file.
        UiWait.until(() -> a.updates.state() == AppUpdateGate.FAILED);
        assertFalse(seen.toString(), seen.contains(AppUpdateGate.AVAILABLE));
        // The gate still describes 217, not the 218 that the queued check found.
        assertEquals(217, a.updates.versionCode());
    }

    @Test
    public void aWholeFileLeftOnDiskIsVerifiedWithoutAskingForMore() throws Exception {
        server.publishRelease(217, "2.17", apk, false);
        File target = archiveSays(217);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), apk); // the last chunk landed before the process was killed
        // Uses the token saved by sign-in; the empty default applies if none was stored.
        String token = app.getSharedPreferences(UserReleaseActivity.PREFS, Context.MODE_PRIVATE).getString("token", "");
        AppUpdateManager manager = new AppUpdateManager(app);
        AppUpdateManager.Offer offer = manager.check(token);
        // The offer is judged as if the installed version were 216, so 217 counts as newer and a
        // release is returned.
        AppUpdatePolicy.Release release = AppUpdatePolicy.evaluate(offer.manifestBytes, offer.signature,
                AppUpdateManager.trustedKeys(app), 216, 0, System.currentTimeMillis()).release;
        // The complete file already at the target must be accepted and its File returned.
        assertEquals(target, manager.download(release, offer.artifactPath, token, null, null));
    }

    @Test
    public void corruptDownloadIsRefusedByItsHash() throws Exception {
        server.publishRelease(217, "2.17", apk, false);
        File target = archiveSays(217);
        target.getParentFile().mkdirs();
        // 1000 zero bytes stand where the download would resume, so the finished file's hash
        // cannot match the artifact's.
        Files.write(target.toPath(), new byte[1000]); // a partial download that is not the artifact's start
        UserReleaseActivity a = downloadOffered(AppUpdateGate.FAILED);
        assertEquals("download_failed", a.updates.errorText());
        // A refused file is deleted rather than kept for the next attempt.
        assertFalse(target.exists());
        a.showSettings();
        assertNotNull(UiWait.text(a.stage,
                "Не удалось загрузить обновление. Проверьте связь и попробуйте снова."));
    }

    @Test
    public void archiveThatIsNotNewerIsRefusedWithTheGuardsMessage() throws Exception {
        server.publishRelease(217, "2.17", apk, false);
        // The offer says 217 but the archive reports 216, so the download itself passes and the
        // refusal has to come at install time.
        archiveSays(216);
        UserReleaseActivity a = downloadOffered(AppUpdateGate.READY);
        a.showSettings();
        UiWait.click(a.stage, "Установить");
        // Checked straight after the click without waiting, so the guard's refusal happens
        // synchronously within it.
        assertEquals(AppUpdateGate.FAILED, a.updates.state());
        String reason = AppUpdateInstallGuard.explain(AppUpdateInstallGuard.Verdict.NOT_NEWER);
        assertNotNull(UiWait.text(a.toasts, reason));
        // The refusal happens before any installer session is opened.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void sameOlderOrForeignSignedReleasesAreNotOffered() throws Exception {
        // 216 is judged against the installed version code and is refused as not newer.
        assertEquals("not_newer", evaluate(216).reason);

        // The key directory keeps the server's TLS store but replaces the update key with a
        // freshly generated P-256 key that the app does not trust.
        File keys = Files.createTempDirectory("foreign-keys").toFile();
        Files.copy(new File("stubs/server/keys/server.p12").toPath(), new File(keys, "server.p12").toPath());
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        Files.write(new File(keys, "update-key.pk8.der").toPath(), ec.generateKeyPair().getPrivate().getEncoded());
        // The server is restarted with the foreign keys, and signed in again because a new
        // instance is created.
        server.stop();
        server = UiWait.signedIn(new ControlPlaneServer(keys));
        // 217 is newer, so only the signature can cause the rejection.
        AppUpdatePolicy.Result forged = evaluate(217);
        assertEquals(AppUpdatePolicy.Decision.REJECTED, forged.decision);
        assertEquals("bad_signature", forged.reason);
    }

    /** The gate's own check: the offer from the server judged against the app's keys and version. */
    private AppUpdatePolicy.Result evaluate(int versionCode) throws Exception {
        // Each call publishes a release under the given code with the name "v" plus that code,
        // e.g. 217 gives "v217".
        server.publishRelease(versionCode, "v" + versionCode, apk, false);
        AppUpdateManager.Offer offer = new AppUpdateManager(app).check(
                app.getSharedPreferences(UserReleaseActivity.PREFS, Context.MODE_PRIVATE).getString("token", ""));
        assertNotNull(offer);
        // The current version comes from the package manager, so the same check the gate runs sees
        // the installed app's own version.
        return AppUpdatePolicy.evaluate(offer.manifestBytes, offer.signature, AppUpdateManager.trustedKeys(app),
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, 0,
                System.currentTimeMillis());
    }
}
