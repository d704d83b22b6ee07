// Stand-in for com.blankj.utilcode.util.AppUtils (AndroidUtilCode): the members this app calls.
package com.blankj.utilcode.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class AppUtils {

    private AppUtils() {
    }

    public static Intent getAppDetailSettingIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Unlike AndroidUtilCode, which returns without acting when the file does not exist, this stub
     * has no existence check.
     */
    public static void installApp(File file, String authority) {
        Context app = Utils.getApp();
        Uri uri = FileProvider.getUriForFile(app, authority, file);
        app.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public static int getAppVersionCode() {
        try {
            return Utils.getApp().getPackageManager().getPackageInfo(Utils.getApp().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
