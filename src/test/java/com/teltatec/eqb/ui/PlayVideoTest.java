/*
 * Exercises ActivityPlayVideo with ShadowMediaPlayer as the decoder. Each test sets a
 * MediaInfoProvider, opens the activity with a title extra and then hands it a surface, after
 * which the clip is playing. Controls are driven by clicks and seek-bar callbacks, and the main
 * looper is advanced so that posted work such as the progress tick runs. No server is involved.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltatec.eqb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/** The bundled sample clip; the device's decoder is ShadowMediaPlayer, told the clip's facts. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

    /**
     * The surface callbacks are run right after setup, so every test starts from an activity that
     * holds a surface.
     */
    static ActivityController<ActivityPlayVideo> open() {
        ActivityController<ActivityPlayVideo> controller = Robolectric.buildActivity(ActivityPlayVideo.class, new Intent().putExtra("title", "示例视频")).setup();
        surface(controller.get(), true);
        return controller;
    }

    /** The window system hands the activity its surface, or takes it back. */
    static void surface(ActivityPlayVideo activity, boolean created) {
        // Robolectric's SurfaceView creates no surface by itself, so every callback registered on
        // the fake holder is called directly; the half second of looper time lets work posted by
        // those callbacks run.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String text(ActivityPlayVideo activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsPausesSeeksAndTogglesTheBars() {
        // MediaInfo(75000, 100) describes a 75000 ms clip with a 100 ms preparation delay: 75 s is
        // shown as 00:01:15, and the seek bar's max is 75000.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(75000, 100));
        ActivityPlayVideo activity = open().get();
        assertEquals("示例视频", text(activity, R.id.txt_title));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("00:01:15", text(activity, R.id.txt_all_time));
        SeekBar seekbar = activity.findViewById(R.id.seekbar);
        assertEquals(75000, seekbar.getMax());

        View play = activity.findViewById(R.id.img_play);
        // The first click pauses and swaps img_play's background to ic_video_play; the second
        // resumes playback.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.ic_video_play, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mediaPlayer.isPlaying());

        // A change made through setProgress is not a touch, so the listener's start and stop
        // callbacks are called around it. Stopping seeks to 30000 ms, shown as 00:00:30, and the
        // position check allows 1000 ms of slack.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekbar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekbar);
        seekbar.setProgress(30000);
        listener.onStopTrackingTouch(seekbar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:30", text(activity, R.id.txt_start_time));
        assertEquals(30000, activity.mediaPlayer.getCurrentPosition(), 1000);

        // Tapping rela_bg hides rela_top and rela_bottom, and a second tap shows them again.
        activity.findViewById(R.id.rela_bg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rela_top).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rela_bottom).getVisibility());
        activity.findViewById(R.id.rela_bg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rela_top).getVisibility());

        activity.findViewById(R.id.img_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnFromTheBackgroundKeepsTheClipAndClosingStopsTheTick() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(75000, 100));
        ActivityController<ActivityPlayVideo> controller = open();
        ActivityPlayVideo activity = controller.get();
        // as a device's player does, a call in the wrong state throws
        shadowOf(activity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The surface is taken away after stop and given back after resume, as on a device. With
        // no alert shown and the activity still open afterwards, no player call failed in that
        // sequence.
        controller.pause().stop();
        surface(activity, false);
        controller.restart().resume();
        surface(activity, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.img_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mediaPlayer.isPlaying());

        // After destroy the handler holds no message 2, so the progress tick ends with the
        // activity.
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasMessages(2));
    }

    @Test
    public void clipTheDecoderCannotOpenEndsInTheErrorDialog() {
        // A null MediaInfo makes the shadow player fail to open the source; the activity shows an
        // alert and finishes when its positive button is pressed.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        ActivityPlayVideo activity = open().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("播放异常", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
