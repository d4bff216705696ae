/*
 * Reports whether a package is installed by asking PackageManager for its info and treating
 * NameNotFoundException as absent.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

    private Context context;

    public PackageChecker(Context context) {
        this.context = context;
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra details, because only success matters; on Android 11 and
            // later a package hidden by package-visibility rules also counts as absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
