/*
 * Checks StartActivity's launch path. It requests camera and storage permissions, and once they
 * are granted it counts down from 3s to LoginActivity, or, with saved credentials, logs in through
 * TestServer and goes to MainActivity when txt_djs is tapped. After a denial it either offers the
 * app's settings page or closes, depending on whether the system would still show a rationale.
 * Grants and rationale flags are set before setup because the permission request is made during
 * setup.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.teltatec.eqb.R;
import com.teltatec.eqb.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * The request is compared with assertArrayEquals, and the result arrays below line up with
     * this order by index.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Consumes the next started activity and throws if none was started, so callers advance the
     * looper first.
     */
    static String next(StartActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void grantedWithoutCredentialsCountsDownToLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView djs = activity.findViewById(R.id.txt_djs);
        // The label shows 3s at setup and 2s after one second; three more seconds later,
        // LoginActivity has been started.
        assertEquals("3s", djs.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2s", djs.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedCredentialsLogInSilentlyAndTapSkipsToMain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // an ID number (over 13 characters) is sent as its MD5
        SPUtils.getInstance().put("username", "110101199001010011", true);
        SPUtils.getInstance().put("password", "abc12345", true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The login runs in the background, and a non-empty stored accessToken shows it succeeded;
        // tapping txt_djs then skips the rest of the countdown.
        TestServer.idleUntil(() -> !SPUtils.getInstance().getString("accessToken").isEmpty());
        activity.findViewById(R.id.txt_djs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), next(activity));
    }

    @Test
    public void deniedForGoodOffersTheSettingsPage() {
        // Nothing is granted, so setup requests all three permissions.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).getNextStartedActivity(); // the system's permission request
        // Every permission is denied with no rationale due, so the activity offers settings; the
        // positive button opens this package's details page, and the activity stays open.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.teltatec.eqb", settings.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedWithRationaleDueCloses() {
        for (String permission : PERMISSIONS) {
            // A rationale is marked due for every permission, so the single denial in this result
            // closes the activity instead of offering settings.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }
}
