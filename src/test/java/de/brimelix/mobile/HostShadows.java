package de.brimelix.mobile;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Gaps of the host, not of the app, registered in robolectric.properties: without them Robolectric
 * reads no signed APK archive, and an archive it reads has no signers.
 */
public final class HostShadows {
    private HostShadows() {
    }

    /** Makes the package parser read the archive through Os.pread, which works on JDK 17. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static final class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Signers that a test did not set come from the parsed archive, as on a device. */
    @Implements(SigningInfo.class)
    public static final class Signers extends ShadowSigningInfo {
        @RealObject
        private SigningInfo real;

        @Override
        @Implementation
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            return set != null ? set : real.getSigningDetails().getSignatures();
        }
    }
}
