/*
 * Checks the build tags for test-keys first and then each listed path in order, and returns true
 * on the first match; false means nothing matched. File.exists reports false for a path this
 * process cannot see, so such a path counts as absent.
 */
package app.security.certs;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build, or a su binary or Superuser app in one
 * of the usual places.
 */
public class RootDetector {

    private static final String[] ROOT_FILES = {
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/sbin/su",
            "/vendor/bin/su"
    };

    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
