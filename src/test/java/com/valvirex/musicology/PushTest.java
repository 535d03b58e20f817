/*
 * Feeds push broadcasts straight into PushNotificationsReceiver and follows the MainActivity
 * intent it starts, checking what MainActivity then opens for each push type. The receive helper
 * builds the broadcast and asserts that each push it sends starts MainActivity in a new task;
 * tests then hand that intent to a new or running activity. The last test checks the channel list
 * kept in shared preferences and the subscriptions logged when MainActivity starts.
 */
package com.valvirex.musicology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valvirex.musicology.activities.ArticleActivity;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.common.PushNotificationsManager;
import com.valvirex.musicology.receivers.PushNotificationsReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** A push received opens MainActivity with its extra; push channels stored and subscribed. */
public class PushTest extends AppTest {

    /** Sends the push broadcast to the app's receiver and returns the MainActivity intent it starts. */
    private static Intent receive(String type, String url) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("arena_push_identifier", "push-1");
        // Type and url are added only together, so a null type sends neither extra.
        if (type != null) {
            push.putExtra("type", type);
            push.putExtra("url", url);
        }
        new PushNotificationsReceiver().onReceive(app, push);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Starting an activity from a receiver's context, which is not an activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return main;
    }

    @Test
    public void linkOpensArticle() {
        Intent intent = receive("link", "http://example.org/lesson");
        // The push intent is the launch intent, and MainActivity turns a "link" push into a start
        // of ArticleActivity carrying the url.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, article).setup().get();
        // ArticleActivity loads the pushed url into its WebView.
        assertEquals("http://example.org/lesson",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** "update" reaching a running MainActivity opens the store; a link without url or no type attaches nothing. */
    @Test
    public void updateAndEmptyPushes() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // newIntent delivers the push to the already running activity instead of creating a new
        // one.
        controller.newIntent(receive("update", null));
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // An "update" push opens the store page for the app's own package through the market
        // scheme.
        assertEquals("market://details?id=com.valvirex.musicology", store.getDataString());

        // A link with an empty url and a push with no type both reach MainActivity without the
        // push_notification extra, and the running activity starts nothing for them.
        for (Intent intent : new Intent[]{receive("link", ""), receive(null, null)}) {
            assertFalse(intent.hasExtra("push_notification"));
            controller.newIntent(intent);
            idle();
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** Channels are stored once each, bad stored data is dropped, and all are subscribed at sign-in. */
    @Test
    public void channelsStoredAndToggled() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored value is not valid JSON; subscribing must drop it rather than fail.
        app.getSharedPreferences("musicology_push_notifications", 0).edit().putString("channels", "{bad").commit();
        PushNotificationsManager.subscribeToPushNotificationChannel(app, "news");
        PushNotificationsManager.subscribeToPushNotificationChannel(app, "lessons");
        PushNotificationsManager.subscribeToPushNotificationChannel(app, "news");
        // Channels are kept as a JSON array in first-subscribe order, the repeated "news" is not
        // added twice, and the bad value is gone.
        assertEquals("[\"news\",\"lessons\"]",
                app.getSharedPreferences("musicology_push_notifications", 0).getString("channels", null));

        // Starting MainActivity subscribes each stored channel in stored order, logged under the
        // BDArenaPush tag.
        startMain();
        List<String> subscribed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BDArenaPush")) {
            subscribed.add(item.msg);
        }
        assertEquals("[Subscribed to push channel news, Subscribed to push channel lessons]", subscribed.toString());
    }
}
