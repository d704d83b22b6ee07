// Stand-in for com.blankj.utilcode.util.LogUtils (AndroidUtilCode): the member this app calls.
package com.blankj.utilcode.util;

import android.util.Log;

import java.util.Arrays;

public final class LogUtils {

    private LogUtils() {
    }

    public static void e(Object... contents) {
        Log.e("eqb", contents.length == 1 ? String.valueOf(contents[0]) : Arrays.toString(contents));
    }
}
