// Stand-in for com.blankj.utilcode.util.BarUtils (AndroidUtilCode): the members this app calls.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public final class BarUtils {

    private BarUtils() {
    }

    /** Lets the content run under a translucent status bar; each screen pads itself with view_bar. */
    public static void setTranslucentDiff(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }
}
