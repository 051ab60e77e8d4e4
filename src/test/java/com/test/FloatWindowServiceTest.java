package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserActivity;

/** Jobs 8 to 14: the floating-window service. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLoginOpened() {
        assertEquals(EBrowserActivity.class.getName(), shadowOf(Host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foregroundNotificationOpensShareScreen() {
        MyService service = Host.startService(false);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("notice1314", notification.getChannelId());
        assertEquals("复制链接后，点击悬浮窗或这里即可完成收藏！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(HelloAppCanNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void windowsAreAddedOnlyWithOverlayGrant() {
        Host.startService(false);
        assertEquals("0", Host.pref("floatBarIsOpen"));
        assertTrue(Host.windows().isEmpty());

        Host.startService(true);
        assertEquals("1", Host.pref("floatBarIsOpen"));
        assertEquals(2, Host.windows().size());
        assertEquals(View.GONE, Host.floatWindow().getVisibility());
    }

    @Test
    public void copiedLinkShowsFloatWindowThatHidesItself() throws Exception {
        Host.startService(true);
        Host.copy("好文 https://a.example/copied");
        assertEquals(View.VISIBLE, Host.floatWindow().getVisibility());
        assertEquals("保存到好网角", Host.floatWindow().textView.getText().toString());
        Thread.sleep(5300);
        idle();
        assertEquals(View.GONE, Host.floatWindow().getVisibility());
    }

    @Test
    public void tapSavesCopiedLink() throws Exception {
        Host.login(Host.USER_ID, Host.LOGIN_CODE);
        Host.startService(true);
        Host.copy("好文 https://a.example/copied");
        Host.floatWindow().performClick();
        assertEquals("数据提交中...", Host.floatWindow().textView.getText().toString());
        Host.runTasks();
        assertEquals("已保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("https://a.example/copied"), Host.server.links(Host.USER_ID));
        assertEquals("https://a.example/copied", Host.pref("lastSavedUrl"));
        assertEquals(View.GONE, Host.floatWindow().getVisibility());
    }

    @Test
    public void tapWithoutValidLoginOpensLogin() throws Exception {
        Host.startService(true);
        Host.copy("https://a.example/1");
        Host.floatWindow().performClick();
        assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());
        assertLoginOpened();

        Host.login(Host.USER_ID, "wrong-code");
        Host.copy("https://a.example/2");
        Host.floatWindow().performClick();
        Host.runTasks();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertLoginOpened();
    }

    @Test
    public void tapOnTabShowsFloatWindowWhichNeedsALink() throws Exception {
        Host.login(Host.USER_ID, Host.LOGIN_CODE);
        Host.startService(true);
        Host.windows().get(0).performClick();
        idle();
        assertEquals(View.VISIBLE, Host.floatWindow().getVisibility());
        Host.floatWindow().performClick();
        assertEquals("未能读取到有效链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationHidesTabInLandscapeOnly() {
        MyService service = Host.startService(true);
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(config);
        assertEquals(View.GONE, Host.windows().get(0).getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(config);
        assertEquals(View.VISIBLE, Host.windows().get(0).getVisibility());
    }

    @Test
    public void destroyRemovesNotificationAndBroadcasts() {
        MyService service = Host.startService(false);
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("com.wang1314.destroy", shadowOf(Host.app).getBroadcastIntents().get(0).getAction());
    }
}
