/*
 * Tests the agreement and licence screens against the stub server, which each test class starts
 * once. doSteps moves an account forward on the server where a test needs it. Two helpers open a
 * screen. fromHome goes through MainActivity's link after clearing the cached key, so the screen
 * depends on MainActivity fetching that key. withKey stores the token and sets the key itself.
 * Both helpers wait until no call is in flight and no loading dialog is shown before the test
 * reads the screen.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.teltatec.eqb.EqbApp;
import com.teltatec.eqb.R;
import com.teltatec.eqb.TestServer;
import com.teltatec.eqb.base.LoadingDialog;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The agreement and the licence: encrypted replies that the platform public key opens. */
@RunWith(RobolectricTestRunner.class)
public class AgreementLicenceTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /** The screen that MainActivity's link opens, after MainActivity fetched the keys. */
    static <T extends Activity> T fromHome(String phone, int done, int link, Class<T> type) throws Exception {
        // With the key cleared, the screen can decrypt only with the key that MainActivity fetches
        // on this run.
        EqbApp.platformPubKey = null;
        TestServer.doSteps(TestServer.login(phone, "abc12345"), done);
        MainActivity home = MainActivityTest.home(phone).get();
        home.findViewById(link).performClick();
        // The screen is built from the very intent MainActivity started, so its extras are the
        // ones the link set.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestServer.idleUntil(() -> TestServer.quiet() && MainActivityTest.shown(LoadingDialog.class) == null);
        return activity;
    }

    /** The screen opened straight away with the platform key that MainActivity would have fetched. */
    static <T extends Activity> T withKey(String phone, String platformPubKey, Class<T> type) throws Exception {
        String token = TestServer.login(phone, "abc12345");
        SPUtils.getInstance().put("accessToken", token, true);
        // A null argument fetches the real platform key; any other value is used as given, even
        // one that cannot be parsed.
        EqbApp.platformPubKey = platformPubKey != null ? platformPubKey
                : new JSONObject(TestServer.call("GET", "/u/user/getKey", token, null)).getJSONObject("data").getString("platformPubKey");
        T activity = Robolectric.buildActivity(type).setup().get();
        TestServer.idleUntil(() -> TestServer.quiet() && MainActivityTest.shown(LoadingDialog.class) == null);
        return activity;
    }

    static File pdf(Activity activity) {
        // The agreement screen's decrypted PDF is read from this path.
        return new File(activity.getExternalCacheDir(), "111.pdf");
    }

    @Test
    public void signedAgreementIsDecryptedAndShown() throws Exception {
        CkXieYiActivity activity = fromHome("13800000006", 1, R.id.txt_ckxy, CkXieYiActivity.class);
        // ISO-8859-1 maps each byte to one char, so the binary PDF bytes survive intact for the
        // text checks.
        String pdf = new String(Files.readAllBytes(pdf(activity).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("Name: Zhou Jie"));
        assertEquals("已签约", ((TextView) activity.findViewById(R.id.txt_qy_st)).getText().toString());
    }

    @Test
    public void unsignedAgreementToastsTheRefusal() throws Exception {
        SPUtils.getInstance().put("step1", "3", true);
        CkXieYiActivity activity = withKey("13800000007", null, CkXieYiActivity.class);
        assertEquals("尚未签署协议", ShadowToast.getTextOfLatestToast());
        assertEquals("拒签", ((TextView) activity.findViewById(R.id.txt_qy_st)).getText().toString());
        assertFalse(pdf(activity).exists());
    }

    @Test
    public void replyTheKeyCannotOpenLeavesTheScreensAsTheyWere() throws Exception {
        // A well-formed public key that is not the platform's, so the server's reply cannot be
        // opened with it.
        String otherKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKj34GkxFhD90vcNLYLInFEX6Ppy1tPf9Cnzj4p4WGeKLs1Pt8QuKUpRKfFLfRYC9AIKjbJTWit+CqvjWYzvQwECAwEAAQ==";
        CkXieYiActivity agreement = withKey("13800000006", otherKey, CkXieYiActivity.class);
        assertFalse(agreement.isFinishing());
        assertFalse(pdf(agreement).exists());
        // This string cannot be read as a key at all, which covers the second way decryption can
        // fail.
        CkyyzzActivity licence = withKey("13800000008", "not a key", CkyyzzActivity.class);
        assertNull(((ImageView) licence.findViewById(R.id.img_view)).getDrawable());
        assertEquals(View.GONE, licence.findViewById(R.id.txt_zz_ts).getVisibility());
        // Robolectric clears toasts between tests, so null means that neither screen toasted.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void issuedLicenceImageShows() throws Exception {
        CkyyzzActivity activity = fromHome("13800000008", 3, R.id.txt_ckzz, CkyyzzActivity.class);
        ImageView image = activity.findViewById(R.id.img_view);
        // A non-null drawable with a real width shows that the licence image was decoded from the
        // reply.
        assertEquals(480, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_zz).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_zz_ts).getVisibility());
    }

    @Test
    public void licenceNotIssuedShowsTheReplysMessage() throws Exception {
        CkyyzzActivity activity = withKey("13800000006", null, CkyyzzActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.rela_zz).getVisibility());
        assertEquals("执照尚未办理完成", ((TextView) activity.findViewById(R.id.txt_zz_ts)).getText().toString());
    }
}
