/*
 * Robolectric tests of the share activity. Each test shares text through Host.share, with or
 * without a stored login, and checks the toast, tv_info, whether login opened, FavServer's kept
 * links and lastSavedUrl. The link comes from the shared text first, then the subject, then the
 * clipboard, and only the first link found is posted.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest extends Host {

    @Test
    public void savesFirstSharedLinkThenCloses() throws Exception {
        login(USER_ID, LOGIN_CODE);
        // Two links in the text: only the first is saved.
        Activity activity = share("看看 https://a.example/1 和 https://a.example/2", null);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("https://a.example/1"), server.links(USER_ID));
        assertEquals("https://a.example/1", pref("lastSavedUrl"));
        // The activity is expected to finish itself within this 1.3 s real sleep.
        Thread.sleep(1300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takesSubjectWhenTextHasNoLink() throws Exception {
        login(USER_ID, LOGIN_CODE);
        share("一篇好文", "https://a.example/subject");
        assertEquals(Collections.singletonList("https://a.example/subject"), server.links(USER_ID));
    }

    @Test
    public void takesClipboardLinkWhenShareHasNone() throws Exception {
        login(USER_ID, LOGIN_CODE);
        copy("复制的 https://a.example/clip");
        share("一篇好文", null);
        assertEquals(Collections.singletonList("https://a.example/clip"), server.links(USER_ID));
    }

    @Test
    public void noLinkAnywhereToastsThenCloses() throws Exception {
        Activity activity = share("一篇好文", null);
        assertEquals("未能获取到有效链接！", ShadowToast.getTextOfLatestToast());
        // After the no-link toast, finishing is expected within 2.3 s.
        Thread.sleep(2300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lastSavedLinkIsNotPostedAgain() throws Exception {
        login(USER_ID, LOGIN_CODE);
        share("https://a.example/1", null);
        // The second share equals lastSavedUrl, so it is refused before any post and the server
        // still holds one link.
        share("https://a.example/1", null);
        assertEquals("该链接上一次已提交！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.links(USER_ID).size());
    }

    @Test
    public void notLoggedInOpensLogin() {
        // With no login stored, nothing reaches the server.
        share("https://a.example/1", null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertLoginOpened();
        assertTrue(server.links(USER_ID).isEmpty());
    }

    @Test
    public void serverRefusalShowsItsMessageOrOpensLogin() throws Exception {
        login(USER_ID, LOGIN_CODE);
        share("https://a.example/1", null);
        share("https://a.example/2", null);
        // lastSavedUrl is now a.example/2, so a.example/1 is posted again; the server refuses it
        // as already kept, and its msg shows in tv_info rather than as a toast.
        Activity activity = share("https://a.example/1", null);
        assertEquals("该链接已收藏", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());

        // The server answers a wrong code with rtn 0 and the login message, which opens login.
        login(USER_ID, "wrong-code");
        share("https://a.example/3", null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertLoginOpened();
    }

    @Test
    public void backKeyCancelsWithOriginalAction() throws Exception {
        Activity activity = share("https://a.example/1", null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back gives RESULT_CANCELED with the intent that started the activity, whose action is
        // still ACTION_SEND.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getResultIntent().getAction());
        assertTrue(activity.isFinishing());
    }
}
