/*
 * Follows the upload steps as they are reached from MainActivity. home() completes a given number
 * of steps for an account on TestServer, opens MainActivity through MainActivityTest.home and
 * checks that txt_up shows the upload label. fromHome then clicks txt_up and builds whichever
 * screen it started. pick answers a screen's started-for-result intent with a file URI from the
 * project's own sources, the way a picker or camera would. After a screen succeeds, MainActivity
 * is paused and resumed so that its refresh shows the next step.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.teltatec.eqb.EqbApp;
import com.teltatec.eqb.R;
import com.teltatec.eqb.TestServer;
import com.teltatec.eqb.base.MsgDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The real-name check and the video check, opened from MainActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Relative paths resolve against the working directory of the test run, so these are the
     * module's source files; NOT_A_PHOTO is a video file, used both as an ID photo the server
     * cannot read and as the recorded clip.
     */
    static final Uri FRONT = Uri.fromFile(new File("src/main/res/mipmap-xhdpi/shenfenzheng.png").getAbsoluteFile());
    static final Uri BACK = Uri.fromFile(new File("src/main/res/mipmap-xhdpi/shenfenzheng_down.png").getAbsoluteFile());
    static final Uri NOT_A_PHOTO = Uri.fromFile(new File("src/main/assets/laoguo.mp4").getAbsoluteFile());

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Only the private key is cleared, because home() waits for it and a key left by an earlier
     * test would end that wait early.
     */
    @Before
    public void noKeysYet() {
        EqbApp.userPriKey = null;
    }

    /** MainActivity of an account whose first done steps are done, and the screen its txt_up opens. */
    static <T extends Activity> T fromHome(ActivityController<MainActivity> home, Class<T> type) throws Exception {
        // The click starts a screen only once EqbApp.userPriKey is set, which home() waited for;
        // without it the click only toasts.
        home.get().findViewById(R.id.txt_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ActivityController<MainActivity> home(String phone, int done) throws Exception {
        // Completing 1 step makes txt_up open UpIdCardActivity, and completing 2 makes it open
        // UprenxiangActivity.
        TestServer.doSteps(TestServer.login(phone, "abc12345"), done);
        ActivityController<MainActivity> home = MainActivityTest.home(phone);
        assertEquals("上传资料", MainActivityTest.text(home.get(), R.id.txt_up));
        return home;
    }

    /** The picker or camera hands back uri to the screen that asked. */
    static void pick(Activity activity, View slot, String action, Uri uri) {
        // The slot click must start an activity for result with the expected action; receiveResult
        // then delivers RESULT_OK with uri as its data to the screen that asked.
        slot.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void idCardPhotosPassTheRealNameCheck() throws Exception {
        ActivityController<MainActivity> home = home("13800000004", 1);
        UpIdCardActivity activity = fromHome(home, UpIdCardActivity.class);
        ImageView front = activity.findViewById(R.id.img_zhengmian);
        pick(activity, front, Intent.ACTION_GET_CONTENT, FRONT);
        pick(activity, activity.findViewById(R.id.img_fanmian), Intent.ACTION_GET_CONTENT, BACK);
        // The front image loads off the main thread, so the test waits until it is displayed
        // before submitting.
        TestServer.idleUntil(() -> front.getDrawable() != null);
        activity.findViewById(R.id.txt_submit).performClick();
        // Success toasts and finishes the screen; after home is resumed and the server is quiet,
        // txt_up opens the video step.
        TestServer.idleUntil(() -> toasted("实名认证成功") && activity.isFinishing());

        home.pause().resume();
        TestServer.idleUntil(TestServer::quiet);
        fromHome(home, UprenxiangActivity.class);
    }

    @Test
    public void idCardNeedsBothSidesAndShowsARefusal() throws Exception {
        // The screen is built directly, without MainActivity, with only a token saved, because
        // this test covers the local check and the server's refusal.
        SPUtils.getInstance().put("accessToken", TestServer.login("13800000004", "abc12345"), true);
        UpIdCardActivity activity = Robolectric.buildActivity(UpIdCardActivity.class).setup().get();
        // With only the front side picked, submitting is refused on the device; once both sides
        // are set, the server answers, and its refusal comes in a MsgDialog whose OK closes it
        // without finishing the screen.
        pick(activity, activity.findViewById(R.id.img_zhengmian), Intent.ACTION_GET_CONTENT, NOT_A_PHOTO);
        activity.findViewById(R.id.txt_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasted("请上传身份证正反面"));
        pick(activity, activity.findViewById(R.id.img_fanmian), Intent.ACTION_GET_CONTENT, NOT_A_PHOTO);
        activity.findViewById(R.id.txt_submit).performClick();
        TestServer.idleUntil(() -> MainActivityTest.shown(MsgDialog.class) != null);
        MsgDialog dialog = MainActivityTest.shown(MsgDialog.class);
        assertEquals("实名认证失败", ((TextView) dialog.findViewById(R.id.txt_ts)).getText().toString());
        assertEquals("身份证照片无法识别", ((TextView) dialog.findViewById(R.id.txt_fenxdizhi)).getText().toString());
        dialog.findViewById(R.id.txt_ok).performClick();
        assertTrue(!dialog.isShowing() && !activity.isFinishing());
    }

    @Test
    public void recordedVideoPassesTheVideoCheckAndTheLicenceShows() throws Exception {
        ActivityController<MainActivity> home = home("13800000005", 2);
        UprenxiangActivity activity = fromHome(home, UprenxiangActivity.class);
        // txt_slsp opens the sample clip in ActivityPlayVideo, with the title passed as an extra.
        activity.findViewById(R.id.txt_slsp).performClick();
        Intent sample = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPlayVideo.class.getName(), sample.getComponent().getClassName());
        assertEquals("示例视频", sample.getStringExtra("title"));

        // Submitting before recording is refused; the camera's result is the video file, which the
        // server accepts.
        activity.findViewById(R.id.txt_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasted("请先录制视频"));
        pick(activity, activity.findViewById(R.id.txt_luzhi), MediaStore.ACTION_VIDEO_CAPTURE, NOT_A_PHOTO);
        activity.findViewById(R.id.txt_submit).performClick();
        TestServer.idleUntil(() -> toasted("视频认证成功") && activity.isFinishing());

        // After the video step, the refresh hides txt_up and shows rela_zz, the same end state as
        // when all three steps are done.
        home.pause().resume();
        TestServer.idleUntil(TestServer::quiet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.get().findViewById(R.id.txt_up).getVisibility());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.rela_zz).getVisibility());
    }
}
