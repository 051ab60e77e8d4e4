/*
 * Robolectric tests of MyService, the floating-window service, built on Host. Each test starts the
 * service with or without the overlay grant, then copies to the clipboard, taps windows, rotates
 * or destroys it, and checks the notification, preferences, toasts, the server's kept links and
 * the window views. Posts stay paused until runTasks, so a label shown before the reply can be
 * asserted.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The floating-window service. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest extends Host {

    @Test
    public void foregroundNotificationOpensShareScreen() {
        // Without the overlay grant the service still goes to the foreground; tapping its
        // notification must open the share activity.
        MyService service = startService(false);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("notice1314", notification.getChannelId());
        assertEquals("复制链接后，点击悬浮窗或这里即可完成收藏！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(HelloAppCanNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void windowsAreAddedOnlyWithOverlayGrant() {
        startService(false);
        // floatBarIsOpen stores the grant as the string "0" or "1".
        assertEquals("0", pref("floatBarIsOpen"));
        assertTrue(windows().isEmpty());

        startService(true);
        assertEquals("1", pref("floatBarIsOpen"));
        // With the grant two windows are added, the tab first and then the float window, which
        // stays hidden until a link is copied.
        assertEquals(2, windows().size());
        assertEquals(View.GONE, floatWindow().getVisibility());
    }

    @Test
    public void copiedLinkShowsFloatWindowThatHidesItself() throws Exception {
        startService(true);
        copy("好文 https://a.example/copied");
        assertEquals(View.VISIBLE, floatWindow().getVisibility());
        assertEquals("保存到好网角", floatWindow().textView.getText().toString());
        // This is a real sleep, not looper time: the hide is expected from a timer on another
        // thread, and idle then runs what it posted to the main looper.
        Thread.sleep(5300);
        idle();
        assertEquals(View.GONE, floatWindow().getVisibility());
    }

    @Test
    public void tapSavesCopiedLink() throws Exception {
        login(USER_ID, LOGIN_CODE);
        startService(true);
        copy("好文 https://a.example/copied");
        floatWindow().performClick();
        // The label changes at the tap, before any reply; runTasks then runs the paused post and
        // delivers its reply.
        assertEquals("数据提交中...", floatWindow().textView.getText().toString());
        runTasks();
        assertEquals("已保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("https://a.example/copied"), server.links(USER_ID));
        assertEquals("https://a.example/copied", pref("lastSavedUrl"));
        assertEquals(View.GONE, floatWindow().getVisibility());
    }

    @Test
    public void tapWithoutValidLoginOpensLogin() throws Exception {
        startService(true);
        copy("https://a.example/1");
        floatWindow().performClick();
        assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());
        assertLoginOpened();

        login(USER_ID, "wrong-code");
        copy("https://a.example/2");
        floatWindow().performClick();
        runTasks();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertLoginOpened();
    }

    @Test
    public void tapOnTabShowsFloatWindowWhichNeedsALink() throws Exception {
        login(USER_ID, LOGIN_CODE);
        startService(true);
        // Tapping the tab (window 0) shows the float window even with an empty clipboard; a tap on
        // it then finds no link.
        windows().get(0).performClick();
        idle();
        assertEquals(View.VISIBLE, floatWindow().getVisibility());
        floatWindow().performClick();
        assertEquals("未能读取到有效链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationHidesTabInLandscapeOnly() {
        MyService service = startService(true);
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Only landscape hides the tab, and portrait shows it again.
        service.onConfigurationChanged(config);
        assertEquals(View.GONE, windows().get(0).getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(config);
        assertEquals(View.VISIBLE, windows().get(0).getVisibility());
    }

    @Test
    public void destroyRemovesNotificationAndBroadcasts() {
        MyService service = startService(false);
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        // The destroy broadcast must be the first broadcast the app sent.
        assertEquals("com.wang1314.destroy", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void destroyRemovesWindowsTimerAndClipboardListener() throws Exception {
        // A throw on another thread would not fail the test by itself, so the default handler
        // records it and crash[0] must stay null.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        login(USER_ID, LOGIN_CODE);
        MyService service = startService(true);
        copy("https://a.example/1");
        // The tap leaves a post pending, so its reply arrives after onDestroy has removed the
        // windows.
        floatWindow().performClick();
        service.onDestroy();
        assertTrue(windows().isEmpty());
        runTasks();
        // This copy and the 5.3 s wait would reach a clipboard listener or timer still left after
        // destroy.
        copy("https://a.example/2");
        Thread.sleep(5300);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertNull(crash[0]);

        // A service created and destroyed without startCommand must also leave no windows, even
        // after 500 ms of looper time.
        Robolectric.buildService(MyService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(windows().isEmpty());
    }
}
