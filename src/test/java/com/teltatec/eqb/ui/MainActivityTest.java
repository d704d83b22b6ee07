/*
 * Drives MainActivity under Robolectric against the shared TestServer. Most tests log an account
 * in on the server, store its token in SPUtils, build the activity and wait with
 * TestServer.idleUntil until the key fetch and status refresh settle. The static helpers home,
 * text, shown and next are also used by UploadTest, so their waiting behaviour matters there too.
 * State crosses tests through SPUtils, the static key fields on EqbApp and ShadowDialog's list of
 * shown dialogs. That is why keys are cleared before each test and the dialog list is reset before
 * a second home is built within one test.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.teltatec.eqb.EqbApp;
import com.teltatec.eqb.R;
import com.teltatec.eqb.TestServer;
import com.teltatec.eqb.base.DownloadService;
import com.teltatec.eqb.base.UpDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Home, update, signing and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The server is started once before any test in the class, and every test below sends its
     * requests to it.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Keys are static on EqbApp, so a key left by an earlier test would end home()'s wait on
     * userPriKey at once, and the branch that refuses a click for lack of a key could not be
     * reached.
     */
    @Before
    public void noKeysYet() {
        EqbApp.userPriKey = null;
        EqbApp.platformPubKey = null;
    }

    /** MainActivity as LoginActivity leaves it: logged in as phone, refreshed once. */
    static ActivityController<MainActivity> home(String phone) throws Exception {
        // The token is stored before the activity is built so the refresh during setup can read
        // it; passing true commits the value synchronously.
        SPUtils.getInstance().put("accessToken", TestServer.login(phone, "abc12345"), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until a private key has arrived and TestServer.quiet() holds, then drains the main
        // looper so callbacks posted by those responses have run before the caller looks at views.
        TestServer.idleUntil(() -> EqbApp.userPriKey != null && TestServer.quiet());
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first dialog of the given type that is still showing, or null; the isShowing
     * check skips dialogs in the shown list that have since been closed.
     */
    static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    /**
     * Consumes the next started activity from the shadow's queue, so a second call returns the one
     * after it; null means nothing further was started.
     */
    static String next(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void homeFetchesKeysAndShowsAllStepsDoneWithLicenceAndProjects() throws Exception {
        // Three steps are completed on the server before the activity is built, so the refresh
        // during setup already sees all of them done.
        TestServer.doSteps(TestServer.login("13800000008", "abc12345"), 3);
        MainActivity activity = home("13800000008").get();
        // home() only waited for userPriKey to be non-null, so isEmpty checks that both keys came
        // back with content.
        assertFalse(EqbApp.userPriKey.isEmpty());
        assertFalse(EqbApp.platformPubKey.isEmpty());
        // With every step done, txt_up is hidden and the rows rela_ckxy, rela_zz and rela_ckxm are
        // shown.
        assertEquals(View.GONE, activity.findViewById(R.id.txt_up).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_ckxy).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_zz).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_ckxm).getVisibility());
    }

    @Test
    public void stepStatesPickTheNextScreenAndLostTokenGoesToLogin() throws Exception {
        // The server does not know this token, so the refresh fails and the activity starts
        // LoginActivity; the test waits for that start before driving the handler.
        SPUtils.getInstance().put("accessToken", "no-such-token", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idleUntil(() -> LoginActivity.class.getName().equals(next(activity)));
        View up = activity.findViewById(R.id.txt_up);

        // Each row sets step1 to step3 in SPUtils and replays message 1, and the label asserted
        // afterwards shows the handler reads those values. The last column is the screen a click
        // opens once a key is present, or null when the row only checks the label. For example,
        // step1 "1" with step2 and step3 empty labels txt_up with the upload text, and a click
        // opens UpIdCardActivity.
        String[][] states = {
                // step1, step2, step3, txt_up, screen it opens
                {"2", "", "", "签署协议", null},
                {"1", "", "", "上传资料", UpIdCardActivity.class.getName()},
                {"1", "1", "", "上传资料", UprenxiangActivity.class.getName()}};
        for (String[] s : states) {
            SPUtils.getInstance().put("step1", s[0], true);
            SPUtils.getInstance().put("step2", s[1], true);
            SPUtils.getInstance().put("step3", s[2], true);
            // Sending message 1 directly makes the handler act on the values just stored, with no
            // server round trip.
            activity.handler.sendEmptyMessage(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(s[3], text(activity, R.id.txt_up));
            if (s[4] != null) {
                up.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // While EqbApp.userPriKey is null, a click only shows the no-key toast; with a key
                // set, the same click starts the row's screen.
                assertEquals("没有密钥", ShadowToast.getTextOfLatestToast());
                EqbApp.userPriKey = "key";
                up.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(s[4], next(activity));
                // The key is cleared again so that the first click in the next row is also
                // refused.
                EqbApp.userPriKey = null;
            }
        }
        // Once step3 is also done and licenseStatus is "1", txt_up is hidden and rela_zz is shown,
        // the same end state the first test reaches through the server.
        SPUtils.getInstance().put("step3", "1", true);
        SPUtils.getInstance().put("licenseStatus", "1", true);
        activity.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, up.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_zz).getVisibility());

        // A single back press only shows the press-again toast; a second press is not exercised
        // here.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsThePackageAndOpensTheInstaller() throws Exception {
        // The update check answers after home() returns, so the test waits until an UpDialog is
        // showing; its text offers version 2.
        MainActivity activity = home("13800000001").get();
        TestServer.idleUntil(() -> shown(UpDialog.class) != null);
        UpDialog dialog = shown(UpDialog.class);
        assertEquals("发现新版本 2", dialog.txt_ts.getText().toString());
        assertEquals("修复已知问题", dialog.txt_fenxdizhi.getText().toString());
        // Confirming starts DownloadService with a URL under the test server's /download/ path
        // instead of downloading in the activity.
        dialog.txt_ok.performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getStringExtra("url").startsWith(System.getProperty("eqb.server") + "/download/"));

        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and started by hand with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // The download finishes off the main thread, so the test polls until the installer
        // activity has been started.
        TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives a FileProvider content URI for the APK saved in the Apk folder of
        // the external cache.
        assertEquals(Uri.parse("content://com.teltatec.eqb.fileprovider/apk/ibook.apk"), install.getData());
        File apk = new File(app.getExternalCacheDir(), "Apk/ibook.apk");
        byte[] served = TestServer.bytes(service.getStringExtra("url"));
        // Comparing the file's length with the bytes the server serves for the same URL checks
        // that the whole package was written.
        assertEquals(served.length, apk.length());
    }

    @Test
    public void updateCancelOnlyClosesAndNoNewerIdShowsNoDialog() throws Exception {
        home("13800000001");
        TestServer.idleUntil(() -> shown(UpDialog.class) != null);
        UpDialog dialog = shown(UpDialog.class);
        dialog.txt_cancler.performClick();
        assertFalse(dialog.isShowing());

        // Raising the installed versionCode to 2, the version the dialog offered, leaves nothing
        // newer to offer; ShadowDialog.reset empties the shown list so shown() cannot pick up the
        // first dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.teltatec.eqb").versionCode = 2;
        ShadowDialog.reset();
        home("13800000001");
        assertNull(shown(UpDialog.class));
    }

    @Test
    public void signingOnThePortalMovesHomeToTheUploadStep() throws Exception {
        // txt_up shows the signing label, and the click does not start QsXyActivity at once, so
        // the test polls for it; the intent carries the signing page in its url extra.
        ActivityController<MainActivity> controller = home("13800000003");
        MainActivity activity = controller.get();
        assertEquals("签署协议", text(activity, R.id.txt_up));
        activity.findViewById(R.id.txt_up).performClick();
        TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QsXyActivity.class.getName(), intent.getComponent().getClassName());

        // QsXyActivity loads exactly the url extra into its WebView.
        QsXyActivity sign = Robolectric.buildActivity(QsXyActivity.class, intent).setup().get();
        WebView webview = sign.findViewById(R.id.webview);
        String url = shadowOf(webview).getLastLoadedUrl();
        assertEquals(intent.getStringExtra("url"), url);
        // what the person does on the server's page: its form posts back and redirects to the portal
        assertTrue(TestServer.call("GET", url.substring(System.getProperty("eqb.server").length()), "", null).contains("<form"));
        // TestServer.redirect returns where submitting the form lands, and handing that URL to the
        // WebViewClient's onPageFinished makes QsXyActivity react as if the page had loaded: it
        // toasts success and finishes.
        String ok = TestServer.redirect(url);
        shadowOf(webview).getWebViewClient().onPageFinished(webview, ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("签约成功", ShadowToast.getTextOfLatestToast());
        assertTrue(sign.isFinishing());

        // Pausing and resuming makes MainActivity refresh, after which the server's step state
        // moves txt_up to the upload label.
        controller.pause().resume();
        TestServer.idleUntil(() -> "上传资料".equals(text(activity, R.id.txt_up)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_ckxy).getVisibility());
    }

    @Test
    public void logOutClearsCredentialsAndDropsTheToken() throws Exception {
        MainActivity activity = home("13800000001").get();
        // The token is kept so that after logging out it can be sent to the server again.
        String token = SPUtils.getInstance().getString("accessToken");
        // Credentials are saved first so the test can see which of them logging out clears.
        SPUtils.getInstance().put("username", "13800000001", true);
        SPUtils.getInstance().put("password", "abc12345", true);
        activity.findViewById(R.id.rela_back).performClick();
        MainActivity.LogOutDialog dialog = shown(MainActivity.LogOutDialog.class);
        // Cancel only closes the dialog; the saved password stays.
        dialog.findViewById(R.id.txt_cancle).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("abc12345", SPUtils.getInstance().getString("password"));

        activity.findViewById(R.id.rela_back).performClick();
        // Confirming logs out through the server, so the test waits for LoginActivity to start;
        // the activity then finishes and username and password read back as empty strings.
        shown(MainActivity.LogOutDialog.class).findViewById(R.id.txt_ok).performClick();
        TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        assertEquals("", SPUtils.getInstance().getString("username"));
        assertEquals("", SPUtils.getInstance().getString("password"));
        // The server answers the old token with code 401, so logging out ended the session on the
        // server as well as clearing local data.
        assertTrue(TestServer.call("POST", "/u/user/getStatus", token, "{}").contains("\"code\":401"));
    }
}
