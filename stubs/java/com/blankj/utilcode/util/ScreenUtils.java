// Stand-in for com.blankj.utilcode.util.ScreenUtils (AndroidUtilCode): the member this app calls.
package com.blankj.utilcode.util;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenHeight() {
        return Utils.getApp().getResources().getDisplayMetrics().heightPixels;
    }
}
