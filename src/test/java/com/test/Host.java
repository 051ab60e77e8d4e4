/*
 * JUnit base for the Robolectric tests. Before each test it hands EUExUtil the application, starts
 * a FavServer knowing one user, sets fav.server so HttpUtil.post reaches that server, and sends
 * AsyncTask work to a paused executor; after each test it undoes these. The static helpers store a
 * login, share, copy, start MyService, run pending work and find the overlay windows, so they work
 * only between start and stop.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import favserver.FavServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * The host's part, for the tests and the example that extend it: the engine's context, the
 * favourites stand-in behind the setting fav.server, the stored login, the share, the clipboard and
 * the overlay grant.
 */
public class Host {

    static final String USER_ID = "1001";
    static final String LOGIN_CODE = "code-1001";

    static Application app;
    static FavServer server;
    /**
     * Queued background tasks run only when runTasks calls runAll, so tests can check state before
     * a reply.
     */
    private static PausedExecutorService executor;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EUExUtil.mContext = app;
        server = new FavServer(Collections.singletonMap(USER_ID, LOGIN_CODE));
        // HttpUtil.post swaps each URL's scheme, host and port for this value.
        System.setProperty("fav.server", server.url());
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stop() {
        System.clearProperty("fav.server");
        server.stop();
        // shutdownNow drops any tasks a test left unrun.
        executor.shutdownNow();
    }

    /** Stores the login as the engine's login does: d1, d2 AES-encrypted the way AesUtil decrypts. */
    static void login(String userId, String loginCode) throws Exception {
        // commit writes at once, so the login is in place before the next step reads it.
        prefs().edit().putString("d1", encrypt(userId)).putString("d2", encrypt(loginCode)).commit();
    }

    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Same key as AesUtil.decrypt: UTF-8 bytes cut or zero-padded to 16. NO_WRAP gives one
        // line, which Base64.DEFAULT decoding accepts.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("AES_KEY_PLACEHOLDER".getBytes("UTF-8"), 16), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    static String pref(String key) {
        return prefs().getString(key, null);
    }

    private static SharedPreferences prefs() {
        // The login, floatBarIsOpen and lastSavedUrl are all read from this file.
        return app.getSharedPreferences("wang1314Ld", Context.MODE_PRIVATE);
    }

    /** Shares text (and subject) as the share sheet does, and lets the post end. */
    static HelloAppCanNativeActivity share(String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
        // setup runs create, start and resume, so the activity has handled the intent before
        // runTasks finishes any post it queued.
        HelloAppCanNativeActivity activity = Robolectric.buildActivity(HelloAppCanNativeActivity.class, intent).setup().get();
        runTasks();
        return activity;
    }

    /** Runs the posts waiting in the background, then their replies on the main thread. */
    static void runTasks() {
        executor.runAll();
        // Background tasks post their replies to the main looper, so the looper must idle after
        // runAll.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MyService startService(boolean overlays) {
        // Set before create, so the service sees the grant when it starts.
        ShadowSettings.setCanDrawOverlays(overlays);
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        // Advances the main looper clock 500 ms, running work the service posted with up to that
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return service;
    }

    static void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        // Idling delivers the clipboard-change callback on the main looper.
        idle();
    }

    /** The overlay windows added: the small tab, then the float window. */
    static List<View> windows() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Other views the window manager holds are dropped. The order of adding is kept, which
        // floatWindow relies on when it takes index 1.
        return views.stream().filter(view -> view instanceof FloatHiddenLayout || view instanceof FloatLayout).collect(Collectors.toList());
    }

    static FloatLayout floatWindow() {
        return (FloatLayout) windows().get(1);
    }

    static void assertLoginOpened() {
        assertEquals(EBrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
