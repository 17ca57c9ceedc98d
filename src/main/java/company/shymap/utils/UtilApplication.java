/*
 * Reads the installed package's versionCode from the PackageManager, and turns the checked lookup
 * failure into an unchecked exception so callers need no try block.
 */
package company.shymap.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class UtilApplication {

    /**
     * The app's versionCode.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
