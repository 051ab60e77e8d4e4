package com.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start (mvn test -Dtest=StartExample): Robolectric hosts the plug-in, and this does the
 * host's part only. It starts the favourites stand-in with one user, logs that user in, shares a link
 * twice, grants overlays, starts MyService, copies another link and taps the float window, printing
 * what the plug-in did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends Host {

    @Test
    public void run() throws Exception {
        login(USER_ID, LOGIN_CODE);
        for (int i = 1; i <= 2; i++) {
            HelloAppCanNativeActivity activity = share("值得一读 https://news.example/article/42", "一篇好文");
            System.out.println("share " + i + ": toast \"" + ShadowToast.getTextOfLatestToast()
                    + "\", tv_info \"" + ((TextView) activity.findViewById(R.id.tv_info)).getText() + "\"");
        }

        MyService service = startService(true);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("overlay windows: " + windows().size() + ", floatBarIsOpen " + pref("floatBarIsOpen"));
        copy("复制的链接 https://blog.example/post/7");
        System.out.println("after copy: float window label \"" + floatWindow().textView.getText() + "\"");
        floatWindow().performClick();
        System.out.println("tap: float window label \"" + floatWindow().textView.getText() + "\"");
        runTasks();
        System.out.println("tap: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        System.out.println("activities started: " + started);
        System.out.println("lastSavedUrl: " + pref("lastSavedUrl"));
        System.out.println("links the favourites server kept for " + USER_ID + ": " + server.links(USER_ID));
    }
}
