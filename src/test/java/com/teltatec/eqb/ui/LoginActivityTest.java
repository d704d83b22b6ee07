/*
 * Tests the login screen against the stub server. The login helper types an account and password,
 * runs the main looper, then taps login. The tests cover a successful login with an identity
 * number and three refusals: an empty account, a short password and a wrong password. They also
 * cover the clear icons, the show-password eye, and the prompt shown when notifications are off.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    static void login(LoginActivity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.edit_phone)).setText(account);
        ((EditText) activity.findViewById(R.id.edit_pwd)).setText(password);
        // Idling here runs whatever the text changes posted before the click happens.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.txt_login).performClick();
    }

    @Test
    public void idNumberAndPasswordOpenMain() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An 18-character identity number is accepted as the account, not only a phone number.
        login(activity, "110101199001010011", "abc12345");
        // The reply comes back on OkHttp's threads, so the test idles until the screen has started
        // something.
        TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("110101199001010011", SPUtils.getInstance().getString("username"));
        assertEquals("abc12345", SPUtils.getInstance().getString("password"));
        // Success saves the account, the password and a non-empty token in SPUtils.
        assertNotEquals("", SPUtils.getInstance().getString("accessToken"));
    }

    @Test
    public void refusedInputsToastWhy() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "", "abc12345");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入身份证号、手机号进行登录", ShadowToast.getTextOfLatestToast());
        // Seven characters are refused while the eight-character "abc12345" passes elsewhere, so
        // the minimum is eight.
        login(activity, "13800000001", "abc1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("密码长度不够", ShadowToast.getTextOfLatestToast());
        login(activity, "13800000001", "wrong-password");
        // The wrong password does reach the server; its toast comes with the reply, so the test
        // waits for it.
        TestServer.idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Null means that no screen was started on any of the three refusals.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearIconsEmptyTheirFieldAndEyeShowsThePassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "13800000001", "abc12345");
        View close1 = activity.findViewById(R.id.img_close_1);
        assertEquals(View.VISIBLE, close1.getVisibility());
        close1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_phone)).getText().toString());
        // Emptying the field hides its clear icon as INVISIBLE, which keeps its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, close1.getVisibility());
        EditText pwd = activity.findViewById(R.id.edit_pwd);
        activity.findViewById(R.id.img_yanjin).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        activity.findViewById(R.id.img_yanjin).performClick();
        // Hiding the password again sets the class bit as well, while the shown state is compared
        // without it.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, pwd.getInputType());
        activity.findViewById(R.id.img_close_2).performClick();
        assertEquals("", pwd.getText().toString());
    }

    @Test
    public void notificationsOffPromptOpensTheirSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // Notifications are switched off before the screen is built, so the check it makes on
        // opening sees them disabled.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The action and the package extra match NotificationPageHelpe's Android 8 and later
        // branch.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.teltatec.eqb", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
