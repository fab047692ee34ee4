/*
 * Returns the installed package's versionName, or an empty string if the package manager cannot
 * find this package. It also returns the integer build date given to the constructor as decimal
 * text.
 */
package sme.oelmann.oelmannservice.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name and its build date (yyyyMMdd) as text.
 */
public class VersionHelper {

    private Context context;
    private int buildDate;

    public VersionHelper(Context context, int buildDate) {
        this.context = context;
        this.buildDate = buildDate;
    }

    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDate() {
        return String.valueOf(buildDate);
    }
}
