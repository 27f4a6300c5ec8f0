/*
 * Validation rules for the update channel: normalising the server address, building the only
 * accepted download URL, and checking release metadata, with each rule throwing
 * IllegalArgumentException when it rejects input.
 */
package de.brimelix.mobile;

import java.net.URI;
import java.util.Locale;

public final class UpdatePolicy {
    /**
     * 150 MiB, that is 157,286,400 bytes, the largest release size accepted.
     */
    public static final long MAX_APK_BYTES = 150L * 1024L * 1024L;

    private UpdatePolicy() {
    }

    public static String server(String raw) {
        URI uri = URI.create(raw.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || !(uri.getPath().isEmpty() || uri.getPath().equals("/"))
                || uri.getPort() == 0 || uri.getPort() > 65_535) {
            throw new IllegalArgumentException("Bitte eine HTTPS-Serveradresse ohne Pfad eingeben.");
        }
        return "https://" + uri.getRawAuthority().toLowerCase(Locale.ROOT);
    }

    public static String downloadUrl(String server, String path, long version) {
        String expected = "/mobile/v1/releases/android/" + version + ".apk";
        // The path must match exactly, so version 5 accepts only
        // "/mobile/v1/releases/android/5.apk", and the server is normalised again before it is
        // joined.
        if (version < 1 || !expected.equals(path)) {
            throw new IllegalArgumentException("Ungültiger Downloadpfad.");
        }
        return server(server) + expected;
    }

    public static void metadata(long code, long size, String sha, String appId, int minSdk) {
        // The hash must be exactly 64 lowercase hex digits, and minSdk must be at least 28.
        if (code < 1 || size < 1 || size > MAX_APK_BYTES
                || sha == null || !sha.matches("[a-f0-9]{64}")
                || !"de.brimelix.mobile".equals(appId) || minSdk < 28) {
            throw new IllegalArgumentException("Ungültige Updateinformationen.");
        }
    }
}
