/*
 * Robolectric tests that drive MainActivity through its buttons and read its status line, against
 * an UpdateServer started for each test on a free loopback port. The server's folder is a
 * temporary copy of release 104's APK and JSON, and the app's installed signing certificate is set
 * from a keystore, so a download passes only if the APK's signer matches it. open builds a fresh
 * screen, checking saves the server's address and clicks check, and await lets the screen's work
 * finish before a test asserts on it.
 */
package de.brimelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

/** The jobs as a person does them on the launcher screen, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests write and read the keys server and checked in this preferences file, which the screen
     * uses for its address and its last check time.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("connection", Context.MODE_PRIVATE);
    private HttpsServer server;
    private ActivityController<MainActivity> screen;

    @Before
    public void serveRelease() throws Exception {
        // The relative stubs path requires the tests to run from the project's root.
        for (String name : new String[] {"104.apk", "104.json"}) {
            Files.copy(Path.of("stubs", "releases", name), folder().resolve(name));
        }
        // Port 0 takes a free port, and the server offers the newest APK in the folder, which is
        // 104 here.
        server = UpdateServer.start(0, folder());
        // By default the installed app carries the release certificate, which is the one that
        // signs 104.apk, so downloads pass the signer check.
        installedSigner("release.p12", "release");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void opensWithSavedServerAndStatus() {
        // With checked set to now, the test expects the not-yet-connected status, so the throttled
        // check that onResume starts must not have answered from this address.
        prefs.edit().putString("server", "https://localhost:8443")
                .putLong("checked", System.currentTimeMillis()).apply();
        open();
        assertEquals("https://localhost:8443", field().getText().toString());
        assertEquals("Server noch nicht verbunden", status());
    }

    @Test
    public void savesNormalisedAddressAndRefusesABadOne() {
        open();
        // The upper-case host and the trailing slash must both be normalised away before the
        // address is stored.
        save("https://Localhost:8443/");
        assertEquals("Server gespeichert", status());
        assertEquals("https://localhost:8443", prefs.getString("server", ""));
        // Plain http is refused, so the error appears on the field and the stored address stays
        // the previous one.
        save("http://localhost");
        assertEquals("Bitte eine HTTPS-Serveradresse ohne Pfad eingeben.", field().getError().toString());
        assertEquals("https://localhost:8443", prefs.getString("server", ""));
    }

    @Test
    public void checkOffersTheRelease() throws Exception {
        checking();
        // The save button is disabled while a check is busy, before await lets it finish.
        assertFalse(enabled(R.id.save));
        await();
        // text() returns the whole status: the first line, a blank line, and the notes from
        // 104.json.
        assertEquals("Update verfügbar: 1.0.4\n\nSchnellere Verbindung zum Server und kleinere Fehlerbehebungen.",
                text());
        assertTrue(enabled(R.id.download));
    }

    @Test
    public void checkWithoutNewerReleaseOrServer() throws Exception {
        // Without any APK the server reports that no release is available, so the check ends with
        // the up-to-date status.
        Files.delete(folder().resolve("104.apk"));
        checking();
        await();
        assertEquals("Verbunden · App ist aktuell", status());
        int closed;
        // Binding port 0 and closing the socket yields a port that nothing should be listening on,
        // so the check fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        save("https://localhost:" + closed);
        click(R.id.check);
        await();
        // Only the prefix is fixed; the exception's message follows it and is passed as the
        // assertion's message.
        assertTrue(status(), status().startsWith("Prüfung fehlgeschlagen. "));
        assertFalse(enabled(R.id.download));
    }

    @Test
    public void downloadEndsVerifiedAndReady() throws Exception {
        download();
        assertEquals("Update geprüft · bereit zur Installation", status());
        assertArrayEquals(Files.readAllBytes(folder().resolve("104.apk")),
                Files.readAllBytes(new File(app.getFilesDir(), "updates/jarvis.apk").toPath()));
        assertTrue(enabled(R.id.install));
    }

    @Test
    public void downloadOfAReleaseChangedAfterTheCheckFails() throws Exception {
        checking();
        await();
        // The three new bytes no longer match the size and SHA-256 that the check reported, so the
        // download must fail and install stays disabled.
        Files.write(folder().resolve("104.apk"), new byte[] {1, 2, 3});
        click(R.id.download);
        await();
        assertTrue(status(), status().startsWith("Download fehlgeschlagen. "));
        assertFalse(enabled(R.id.install));
    }

    @Test
    public void downloadSignedByAnotherSignerFails() throws Exception {
        // This swaps the installed signer for the localhost certificate, so the APK's release
        // signer no longer matches.
        installedSigner("localhost.p12", "localhost");
        download();
        assertEquals("Download fehlgeschlagen. Das Update hat eine falsche App-Kennung, Version oder Signatur.",
                status());
    }

    @Test
    public void installCommitsTheSessionAndAsksTheUser() throws Exception {
        download();
        click(R.id.install);
        // The committed session's status comes back to this screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        // Exactly one installer session must exist after the click.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // This simulates the installer's reply, whose EXTRA_INTENT onNewIntent must start when the
        // status is pending user action.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        screen.newIntent(new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals(confirm.getAction(), shadowOf(screen.get()).getNextStartedActivity().getAction());
    }

    private void installedSigner(String keystore, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Both keystores are opened with the same password.
        try (InputStream input = new FileInputStream("stubs/" + keystore)) {
            store.load(input, "brimelix".toCharArray());
        }
        SigningInfo info = new SigningInfo();
        // The certificate's DER bytes become the single Signature that the package manager reports
        // for this app.
        shadowOf(info).setSignatures(new Signature[] {new Signature(store.getCertificate(alias).getEncoded())});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = info;
    }

    private Path folder() {
        return releases.getRoot().toPath();
    }

    private void open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void checking() {
        open();
        save("https://localhost:" + server.getAddress().getPort());
        click(R.id.check);
    }

    private void download() throws Exception {
        checking();
        await();
        click(R.id.download);
        await();
    }

    private void save(String address) {
        field().setText(address);
        click(R.id.save);
    }

    private void click(int id) {
        // Asserting first makes each click also check that the screen has enabled that button.
        assertTrue(enabled(id));
        screen.get().findViewById(id).performClick();
    }

    /** Runs the controller's posts until it is no longer busy, which enables the check button. */
    private void await() throws InterruptedException {
        // The loop gives up with "still busy" after 30 seconds instead of hanging.
        long deadline = System.currentTimeMillis() + 30_000;
        do {
            assertTrue("still busy", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // idle runs the tasks queued on the main looper. The sleep gives work running off that
            // thread time to queue its result.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!enabled(R.id.check));
    }

    private boolean enabled(int id) {
        return screen.get().findViewById(id).isEnabled();
    }

    private EditText field() {
        return screen.get().findViewById(R.id.server);
    }

    private String text() {
        return ((TextView) screen.get().findViewById(R.id.status)).getText().toString();
    }

    private String status() {
        // The first line is the status without the release notes.
        return text().split("\n")[0];
    }
}
