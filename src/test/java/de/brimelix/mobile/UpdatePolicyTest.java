/*
 * Plain JUnit tests for UpdatePolicy's static checks: normalising a server address, building a
 * download URL, and validating release metadata. Each check is given one accepted input and
 * several refused ones, and every refusal is expected as an IllegalArgumentException.
 */
package de.brimelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UpdatePolicyTest {
    @Test
    public void serverIsNormalisedAndOnlyAPlainHttpsAddressPasses() {
        // The surrounding spaces are trimmed, the host is lower-cased and the trailing slash is
        // dropped, while the port is kept.
        assertEquals("https://example.com:8443", UpdatePolicy.server(" https://Example.COM:8443/ "));
        // The refused inputs, in order: plain http, a path, a query, user info, port 0, and no
        // host.
        for (String bad : new String[] {"http://example.com", "https://example.com/api",
                "https://example.com?a=1", "https://user@example.com", "https://example.com:0", "https://"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> UpdatePolicy.server(bad));
        }
    }

    @Test
    public void downloadUrlTakesOnlyItsVersionsPath() {
        assertEquals("https://example.com/mobile/v1/releases/android/104.apk",
                UpdatePolicy.downloadUrl("https://example.com", "/mobile/v1/releases/android/104.apk", 104));
        // The path names 105 while the version code is 104, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.downloadUrl(
                "https://example.com", "/mobile/v1/releases/android/105.apk", 104));
        // An absolute URL to another host is refused even though its path is right.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.downloadUrl(
                "https://example.com", "https://other.example/mobile/v1/releases/android/104.apk", 104));
    }

    @Test
    public void metadataRefusesEachBadField() {
        String sha = "a".repeat(64);
        // A size of exactly MAX_APK_BYTES is still accepted.
        UpdatePolicy.metadata(104, UpdatePolicy.MAX_APK_BYTES, sha, "de.brimelix.mobile", 28);
        // Each call breaks one field of the valid call: the size one byte over, upper-case hex, 63
        // hex digits, another application id, and 27 in place of 28.
        Runnable[] bad = {
            () -> UpdatePolicy.metadata(104, UpdatePolicy.MAX_APK_BYTES + 1, sha, "de.brimelix.mobile", 28),
            () -> UpdatePolicy.metadata(104, 10, "A".repeat(64), "de.brimelix.mobile", 28),
            () -> UpdatePolicy.metadata(104, 10, sha.substring(1), "de.brimelix.mobile", 28),
            () -> UpdatePolicy.metadata(104, 10, sha, "de.brimelix.other", 28),
            () -> UpdatePolicy.metadata(104, 10, sha, "de.brimelix.mobile", 27),
        };
        // call::run adapts each Runnable to the functional interface that assertThrows takes.
        for (Runnable call : bad) assertThrows(IllegalArgumentException.class, call::run);
    }
}
