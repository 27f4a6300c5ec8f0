/*
 * Checks a configured HTTPS server for a newer Android build of this app, downloads it, and
 * verifies it before offering it for installation. check() first probes /health, then reads the
 * release metadata, validates it through UpdatePolicy, and stores the result in available.
 * download() streams that release into app storage while hashing it, then compares its package
 * name, version and signers with the installed app before publishing it in ready. Network work
 * runs on one single-thread executor, and results return through a main-looper Handler that
 * updates the public fields and calls the registered listener. While busy is set, check and
 * download return at once and saveServer throws.
 */
package de.brimelix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateController {
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000), the minimum gap after a
     * successful check before an unforced check runs again.
     */
    private static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;

    /**
     * Release data accepted by check(); sha is the lowercase hex SHA-256 that download() compares
     * against, and path must equal the canonical .apk path for code.
     */
    public record Release(long code, String name, String notes, long size, String sha, String path) {
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Results from the worker are posted through this handler, so the public state and the
     * listener are changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a check and a download queued back to back run one after the other,
     * never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Runnable listener;
    /**
     * Start time of the latest check, kept only in memory; saveServer resets it to 0.
     */
    private long lastAttempt;

    /**
     * Release found by the last successful check, or null when the server reports none or only an
     * old code.
     */
    public Release available;
    /**
     * Verified APK in app storage, set only after a download passes the size, hash and package
     * checks, and cleared whenever it may no longer match available.
     */
    public File ready;
    public String status = "Server noch nicht verbunden";
    /**
     * Set from the start of a check or download until its main-thread completion or failure post,
     * so operations cannot overlap.
     */
    public boolean busy;

    UpdateController(Context context) {
        // Only the application context is kept, and settings live in the private "connection"
        // preferences file.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE);
    }

    /**
     * Returns the normalised base URL stored by saveServer, or an empty string if none was saved,
     * in which case check() does nothing.
     */
    public String server() {
        return prefs.getString("server", "");
    }

    public void listen(Runnable value) {
        listener = value;
    }

    private void emit() {
        if (listener != null) listener.run();
    }

    public void saveServer(String value) {
        if (busy) throw new IllegalStateException("Bitte den laufenden Vorgang abwarten.");
        // An invalid address throws IllegalArgumentException here, before anything is stored or
        // cleared.
        String next = UpdatePolicy.server(value);
        // Removing "checked" and zeroing lastAttempt lets the next unforced check run at once
        // against the new server, and the release and file from the old server are dropped.
        prefs.edit().putString("server", next).remove("checked").apply();
        available = null;
        ready = null;
        lastAttempt = 0;
        status = "Server gespeichert";
        emit();
    }

    public void check(boolean force) {
        if (busy || server().isEmpty()) return;
        // Example: if the last success was 5 hours ago and the last attempt 2 minutes ago, an
        // unforced call returns early, because 5 h is under the 6 h interval.
        long now = System.currentTimeMillis();
        // Unforced checks are throttled by the last attempt and the last successful check.
        if (!force && (now - lastAttempt < 60_000
                || now - prefs.getLong("checked", 0) < CHECK_INTERVAL)) return;
        // The URL is read once, so every request in this run goes to the same server.
        String current = server();
        lastAttempt = now;
        busy = true;
        status = "Verbindung und Updates werden geprüft …";
        emit();
        worker.execute(() -> {
            try {
                JSONObject health = json(current + "/health");
                if (!"ok".equals(health.optString("status"))) throw new IOException("Server ist nicht bereit.");
                JSONObject metadata = json(current + "/mobile/v1/releases/android/latest");
                // A missing or non-boolean "available" field is reported as an unsupported
                // channel, not as a lack of updates.
                if (!(metadata.opt("available") instanceof Boolean)) {
                    throw new IOException("Server unterstützt diesen Updatekanal nicht.");
                }
                Release release = null;
                if (metadata.optBoolean("available")) {
                    long code = metadata.getLong("version_code");
                    long size = metadata.getLong("size");
                    String sha = metadata.getString("sha256");
                    int minimum = metadata.getInt("min_sdk");
                    // Both checks throw on malformed data; the built URL is discarded here and
                    // rebuilt and checked again in download().
                    UpdatePolicy.metadata(code, size, sha, metadata.getString("application_id"), minimum);
                    UpdatePolicy.downloadUrl(current, metadata.getString("download_path"), code);
                    // A code of 103 or lower yields no release, so the app is reported as current;
                    // a higher code that needs a newer SDK than this device fails instead of being
                    // skipped.
                    if (code > 103L
                            && minimum <= Build.VERSION.SDK_INT) {
                        release = new Release(code, metadata.getString("display_version"),
                                metadata.getString("notes"), size,
                                sha, metadata.getString("download_path"));
                    } else if (code > 103L) {
                        throw new IOException("Das neue Update benötigt eine neuere Android-Version.");
                    }
                }
                Release found = release;
                main.post(() -> {
                    // A verified file stays in ready only if the new release has the same hash as
                    // the one it was downloaded for.
                    if (found == null || available == null || !found.sha.equals(available.sha)) ready = null;
                    busy = false;
                    available = found;
                    // "checked" is written only on success, so a failed check does not move the
                    // six-hour window.
                    prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
                    status = found == null ? "Verbunden · App ist aktuell"
                            : "Update verfügbar: " + found.name;
                    emit();
                });
            } catch (Exception error) {
                fail("Prüfung fehlgeschlagen", error);
            }
        });
    }

    public void download() {
        if (busy || available == null) return;
        String current = server();
        // The release is captured so the worker checks against the metadata that was current when
        // the download started.
        Release release = available;
        busy = true;
        ready = null;
        status = "Update wird heruntergeladen …";
        emit();
        worker.execute(() -> {
            // The download goes to pending.part and only replaces the final APK after it passes
            // every check.
            File directory = new File(context.getFilesDir(), "updates");
            File partial = new File(directory, "pending.part");
            File apk = new File(directory, "jarvis.apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Kein Speicherplatz für das Update.");
                }
                // The URL is rebuilt from the stored path and code, so it must again pass the
                // UpdatePolicy checks.
                HttpURLConnection connection = open(
                        UpdatePolicy.downloadUrl(current, release.path, release.code));
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("Download nicht verfügbar.");
                    long announced = connection.getContentLengthLong();
                    // A length of -1 means the server sent none; that is accepted, and the size is
                    // then enforced while reading.
                    if (announced != -1 && announced != release.size) {
                        throw new IOException("Falsche Downloadgröße.");
                    }
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0;
                    int percent = -1;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // Reading stops as soon as the data exceeds the announced size, so an
                            // oversized body is never fully written.
                            if (total > release.size) throw new IOException("Download überschreitet die erwartete Größe.");
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            // Example: 16 MiB read of a 32 MiB release gives 50; a post is made
                            // only when the whole percent changes, which is at most 101 times.
                            int value = (int) (total * 100 / release.size);
                            if (value != percent) {
                                percent = value;
                                main.post(() -> {
                                    status = "Update herunterladen · " + value + " %";
                                    emit();
                                });
                            }
                        }
                        // Flushes the data to storage before the file is checked and moved.
                        output.getFD().sync();
                    }
                    // The hex digest is compared with the expected lowercase hash, and a short
                    // body fails on the size check.
                    if (total != release.size || !hex(digest.digest()).equals(release.sha)) {
                        throw new IOException("Update unvollständig oder beschädigt. Bitte erneut laden.");
                    }
                    // The APK is checked while still under the partial name, so ready never points
                    // to an unchecked file.
                    verifyApk(partial, release);
                    Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    main.post(() -> {
                        busy = false;
                        ready = apk;
                        status = "Update geprüft · bereit zur Installation";
                        emit();
                    });
                } finally {
                    connection.disconnect();
                }
            } catch (Exception error) {
                // The partial file is removed after any failure, including a failed hash or
                // package check.
                partial.delete();
                fail("Download fehlgeschlagen", error);
            }
        });
    }

    /**
     * Accepts the archive only if it has this app's package name, exactly the announced version
     * code, a code above the installed one, and the same set of content signers as the installed
     * app; any mismatch throws, and download() discards the file.
     */
    private void verifyApk(File file, Release expected) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(
                file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = manager.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)
                || candidate.getLongVersionCode() != expected.code
                || candidate.getLongVersionCode() <= installed.getLongVersionCode()
                || candidate.signingInfo == null || installed.signingInfo == null
                || !signers(candidate).equals(signers(installed))) {
            throw new IOException("Das Update hat eine falsche App-Kennung, Version oder Signatur.");
        }
    }

    /**
     * Collects signer strings into a set, so the comparison ignores order and duplicates.
     */
    private static Set<String> signers(PackageInfo info) {
        Set<String> result = new HashSet<>();
        for (Signature signature : info.signingInfo.getApkContentsSigners()) {
            result.add(signature.toCharsString());
        }
        return result;
    }

    /**
     * The message is read on the worker thread and the state change is posted; a null message
     * falls back to a hint to check the connection.
     */
    private void fail(String prefix, Exception error) {
        String detail = error.getMessage();
        main.post(() -> {
            busy = false;
            status = prefix + ". " + (detail == null ? "Bitte Verbindung prüfen." : detail);
            emit();
        });
    }

    /**
     * Redirects are not followed, so a 3xx answer shows as a non-200 code and callers reject it;
     * identity encoding keeps the content length equal to the bytes actually read.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Reads a response of at most 32 KiB (32,768 bytes) and parses it as UTF-8 JSON; a chunk that
     * would pass the limit throws before it is written, and a non-200 status throws with that
     * code.
     */
    private static JSONObject json(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Server antwortet mit HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (buffer.size() + read > 32 * 1024) throw new IOException("Serverantwort zu groß.");
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two lowercase digits, so -1 becomes "ff",
        // the same lowercase form UpdatePolicy.metadata requires.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }
}
