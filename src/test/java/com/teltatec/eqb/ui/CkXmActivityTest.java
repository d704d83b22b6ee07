/*
 * Tests the project list screen against the stub server. open stores a token, builds the screen
 * and waits for every request to finish. item binds one row into a fresh holder and reads a text
 * view from it, and pull sends a touch drag down the refresh layout. The first test checks the
 * load on opening, empties the list and checks that a pull fills it again. The second checks the
 * empty-list toast and that a rejected token sends the user to login.
 */
package com.teltatec.eqb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.teltatec.eqb.R;
import com.teltatec.eqb.TestServer;
import com.teltatec.eqb.adapter.XmAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The account's projects, loaded on opening and again on a pull. */
@RunWith(RobolectricTestRunner.class)
public class CkXmActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    static CkXmActivity open(String token) throws Exception {
        // The token is stored before the activity is built, so it is already saved when the screen
        // is created.
        SPUtils.getInstance().put("accessToken", token, true);
        CkXmActivity activity = Robolectric.buildActivity(CkXmActivity.class).setup().get();
        TestServer.idleUntil(TestServer::quiet);
        return activity;
    }

    static String item(RecyclerView list, int position, int id) {
        // A throwaway parent and a direct bind read any row's text without depending on the list
        // having laid that row out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(new FrameLayout(list.getContext()), 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    static void pull(SmartRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        // The drag goes from y 10 to 1200 in 20 moves of 60 pixels over 1300 ms of event time,
        // then releases.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1200; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    @Test
    public void projectsLoadOnOpeningAndAgainOnAPull() throws Exception {
        CkXmActivity activity = open(TestServer.login("13800000007", "abc12345"));
        RecyclerView list = activity.findViewById(R.id.recycerview);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chengdu Panda Foods", item(list, 1, R.id.txt_1));
        assertEquals("2026-02-28", item(list, 1, R.id.txt_2));
        assertEquals("设计服务", item(list, 1, R.id.txt_3));
        assertEquals("包装设计", item(list, 1, R.id.txt_4));
        SmartRefreshLayout refresh = activity.findViewById(R.id.smartrefresh);
        assertFalse(refresh.isRefreshing());

        ((XmAdapter) list.getAdapter()).Updata(new ArrayList<>());
        pull(refresh);
        assertTrue(refresh.isRefreshing());
        // the spinner's animation ends on the screen's frames, which Robolectric does not draw; its end hands the pull on
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The reply arrives on OkHttp's threads, so the test waits for both the refilled list and
        // the cleared refresh state.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 3 && !refresh.isRefreshing());
    }

    @Test
    public void noProjectsToastsAndLostTokenGoesToLogin() throws Exception {
        open(TestServer.login("13800000006", "abc12345"));
        // This account has no projects, so the screen toasts instead of listing any.
        assertEquals("暂无项目", ShadowToast.getTextOfLatestToast());
        CkXmActivity activity = open("no-such-token");
        // A token the server does not accept makes the screen start the login screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
