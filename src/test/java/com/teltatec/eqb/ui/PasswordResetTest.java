/*
 * Walks the forgotten-password flow through ForgetPwdActivity, ForgetPwdActivitys and
 * SetNewPwdActivity against TestServer, taking the captcha and SMS codes from TestServer.lastCode.
 * The happy path passes each screen's started intent to the next through open, so extras such as
 * phone and idCardNo travel as the app sets them. The other tests build a single screen with a
 * hand-made intent to check its local rules and the server's refusals. Every wait goes through
 * TestServer.idleUntil because captcha downloads and server checks complete off the main thread.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatec.eqb.R;
import com.teltatec.eqb.RequstOkHttp;
import com.teltatec.eqb.ServerApi;
import com.teltatec.eqb.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Password reset: captcha and ID number, SMS code, new password, each screen opened as the one before hands it on. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /**
     * The code screen shows PHONE masked as 138****0002, keeping its first three and last four
     * digits.
     */
    static final String PHONE = "13800000002";
    static final String ID = "110101199002020022";

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Setup starts a captcha download, and the activity is returned only after img_code has a
     * drawable, so codeKey names a captcha the server has issued.
     */
    static ForgetPwdActivity openForget() throws Exception {
        ForgetPwdActivity activity = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        ImageView code = activity.findViewById(R.id.img_code);
        TestServer.idleUntil(() -> code.getDrawable() != null);
        return activity;
    }

    /**
     * Idling between typing and clicking lets any work posted by the text changes run before the
     * click reads the fields.
     */
    static void askSms(ForgetPwdActivity activity, String id, String captcha) {
        ((EditText) activity.findViewById(R.id.edit_shenfenzheng)).setText(id);
        ((EditText) activity.findViewById(R.id.edit_code)).setText(captcha);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.txt_getmsg).performClick();
    }

    /**
     * Checks that the intent targets type before building it, so a wrong hand-off fails with both
     * class names; the raw Class cast lets a generic type reach buildActivity.
     */
    static <T> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity((Class) type, intent).setup().get();
    }

    /**
     * Only the latest toast is compared, so a waiting caller must expect its text to be the last
     * one shown.
     */
    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetInThreeStepsThenLogInWithTheNewPassword() throws Exception {
        ForgetPwdActivity forget = openForget();
        // The right answer for this activity's captcha is looked up by its codeKey.
        askSms(forget, ID, TestServer.lastCode("captcha " + forget.codeKey));
        TestServer.idleUntil(() -> shadowOf(forget).peekNextStartedActivity() != null);

        ForgetPwdActivitys code = open(ForgetPwdActivitys.class, shadowOf(forget).getNextStartedActivity());
        assertEquals("验证码已发送至手机  138****0002", ((TextView) code.findViewById(R.id.txt_yzm_show)).getText().toString());
        ((EditText) code.findViewById(R.id.icv_1)).setText(TestServer.lastCode("sms " + PHONE));
        // The SMS code sent to PHONE is typed into icv_1, and next has it checked before
        // SetNewPwdActivity opens.
        code.findViewById(R.id.txt_next).performClick();
        TestServer.idleUntil(() -> shadowOf(code).peekNextStartedActivity() != null);

        SetNewPwdActivity set = open(SetNewPwdActivity.class, shadowOf(code).getNextStartedActivity());
        ((EditText) set.findViewById(R.id.edit_pwd_one)).setText("newpass99");
        ((EditText) set.findViewById(R.id.edit_pwd_two)).setText("newpass99");
        set.findViewById(R.id.txt_next).performClick();
        TestServer.idleUntil(() -> shadowOf(set).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(toasted("密码重置成功"));
        // A non-empty token from logging in with the new password shows the server stored it.
        assertNotEquals("", TestServer.login(PHONE, "newpass99"));
    }

    @Test
    public void wrongCaptchaReloadsItAndUnknownIdKeepsIt() throws Exception {
        ForgetPwdActivity activity = openForget();
        String first = activity.codeKey;
        TestServer.lastCode("captcha " + first);
        ImageView image = activity.findViewById(R.id.img_code);
        Drawable firstImage = image.getDrawable();
        // A wrong captcha answer must both toast and replace codeKey, so a refused captcha is
        // never reused.
        askSms(activity, ID, "0000");
        TestServer.idleUntil(() -> toasted("图形验证码错误") && !first.equals(activity.codeKey));
        String second = activity.codeKey;
        // Waits for a new drawable and for the console to show the second key followed by a space,
        // so the lookup below matches that whole key.
        TestServer.idleUntil(() -> image.getDrawable() != null && image.getDrawable() != firstImage
                && TestServer.console().contains("captcha " + second + " "));
        // A correct captcha with an unregistered ID number is refused without replacing the
        // captcha, and no screen is started.
        askSms(activity, "110101199912319999", TestServer.lastCode("captcha " + second));
        TestServer.idleUntil(() -> toasted("该身份证号未注册"));
        assertEquals(second, activity.codeKey);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void captchaThatCannotBeSavedHandsOnNoPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the folder the captcha would go in is taken by a file, so writing it fails
        assertTrue(new File(context.getExternalCacheDir(), "full").createNewFile());
        BlockingQueue<Optional<String>> paths = new LinkedBlockingQueue<>();
        // The folder "full" cannot be created because a file takes its name, so the callback is
        // expected to get null; Optional.ofNullable wraps it because LinkedBlockingQueue rejects
        // null elements.
        RequstOkHttp.getInstance().Downloadtxt(context, ServerApi.SERVER_HOST + "/code/randomVerifyCode?codeKey=1", "/full", "1.jpg",
                path -> paths.add(Optional.ofNullable(path)));
        // A poll that times out also returns null, which does not equal Optional.empty(), so a
        // callback that never fires fails the test instead of passing it.
        assertEquals(Optional.empty(), paths.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void codeScreenCountsDownAndChecksTheCode() throws Exception {
        Intent intent = new Intent().putExtra("phone", "138****0002").putExtra("idCardNo", "0123456789ABCDEF0123456789ABCDEF");
        // Built directly with its extras, so no earlier server step precedes this screen.
        ForgetPwdActivitys activity = Robolectric.buildActivity(ForgetPwdActivitys.class, intent).setup().get();
        TextView countdown = activity.findViewById(R.id.txt_daojishi);
        // The countdown starts at 60 and drops by one for each second of looper time, so after
        // idleFor of two seconds it reads 58.
        assertEquals("60S后重新发送验证码", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("58S后重新发送验证码", countdown.getText().toString());
        // Asking for another code while the countdown runs is refused with a toast.
        activity.findViewById(R.id.txt_send_res).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasted("请稍后发送"));

        TextView next = activity.findViewById(R.id.txt_next);
        EditText digits = activity.findViewById(R.id.icv_1);
        // With five digits, next keeps shap_hui_s_bg; the sixth switches it to shap_blue_s_bg, so
        // the button reacts to a complete six-digit code.
        digits.setText("12345");
        assertEquals(R.drawable.shap_hui_s_bg, shadowOf(next.getBackground()).getCreatedFromResId());
        digits.append("6");
        assertEquals(R.drawable.shap_blue_s_bg, shadowOf(next.getBackground()).getCreatedFromResId());
        // A six-digit code the server never sent is refused, and no screen opens.
        next.performClick();
        TestServer.idleUntil(() -> toasted("短信验证码错误"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newPasswordRulesAreCheckedBeforeTheServer() throws Exception {
        Intent intent = new Intent().putExtra("code", "not-a-reset-code").putExtra("idCardNo", "0123456789ABCDEF0123456789ABCDEF");
        SetNewPwdActivity activity = Robolectric.buildActivity(SetNewPwdActivity.class, intent).setup().get();
        EditText one = activity.findViewById(R.id.edit_pwd_one);
        EditText two = activity.findViewById(R.id.edit_pwd_two);
        // Mismatched entries, a letters-only and a digits-only password, and one that is too short
        // are refused on the device; the last pair passes those checks and reaches the server,
        // which refuses it because the code extra is not a real reset code.
        String[][] cases = {
                {"abcd1234", "abcd12345", "两次密码不一致"},
                {"abcdefgh", "abcdefgh", "密码格式不正确，请重新输入！"},
                {"12345678", "12345678", "密码格式不正确，请重新输入！"},
                {"abc123", "abc123", "密码长度不够"},
                {"abcd1234", "abcd1234", "验证已失效，请重新获取验证码"}};
        for (String[] c : cases) {
            one.setText(c[0]);
            two.setText(c[1]);
            activity.findViewById(R.id.txt_next).performClick();
            // The last case needs a server answer, so every case waits rather than idling once.
            TestServer.idleUntil(() -> toasted(c[2]));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
