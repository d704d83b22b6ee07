// Stand-in for com.blankj.utilcode.util.ActivityUtils (AndroidUtilCode): the member this app calls.
package com.blankj.utilcode.util;

import android.app.Activity;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static boolean isActivityExistsInStack(Activity activity) {
        return Utils.ACTIVITIES.contains(activity);
    }
}
