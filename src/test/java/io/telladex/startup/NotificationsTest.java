/*
 * Exercises the app's background entry points without a device: a push message, registration of a
 * push token, an alarm handed on to the notification service, and the foreground tracker. A push
 * raises the badge count, posts a notification whose tap opens the intro, and broadcasts its
 * payload to the app's own package. Results are read back from Robolectric's shadows of the
 * application and the notification manager, which keep what was posted, started or broadcast over
 * the course of each test.
 */
package io.telladex.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends BackendTestCase {
    /**
     * These are the notifications the shadow manager currently holds; the list only grows within a
     * test, so later checks compare its size.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Intents broadcast so far, in order, so the first push's broadcast stays at index 0 through
     * the rest of the test.
     */
    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void pushMessageNotifiesBroadcastsAndOpensTheIntro() throws Exception {
        // No backend is started here: only the service's handling of a message is used, called
        // directly with a built RemoteMessage.
        CustomMessagingService service = Robolectric.buildService(CustomMessagingService.class).create().get();
        // The count is read first because SessionStore.instance is shared, so the check is
        // relative rather than a fixed number.
        int badge = SessionStore.instance.getBadgeCount();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("body", "New grant").addData("push_payload", "grant:7")
                .addData("kind", "promotion").build());
        assertEquals(badge + 1, SessionStore.instance.getBadgeCount());
        Notification notification = notifications().get(0);
        assertEquals("io.telladex.wallet", notification.getChannelId());
        assertEquals("New grant", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent the PendingIntent wraps, so the tap's target and extras
        // can be checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityIntro.class.getName(), tap.getComponent().getClassName());
        assertEquals("promotion", tap.getStringExtra("kind"));
        assertEquals("received_push_notification", broadcasts().get(0).getAction());
        assertEquals("grant:7", broadcasts().get(0).getStringExtra("push_payload"));
        // The broadcast names the app's own package, which limits who receives it.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcasts().get(0).getPackage());
        // the intro keeps the payload
        Robolectric.buildActivity(ActivityIntro.class, tap).create();
        assertEquals("grant:7", SessionStore.instance.getPushPayload());
        // peek leaves the intro's next activity in the queue, where getNextStartedActivity would
        // take it off.
        assertTrue(passTime(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // a blank payload is not broadcast
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("body", "Hi").addData("push_payload", " ").build());
        // The blank payload is still notified, which makes two notifications, while the broadcast
        // count stays at one.
        assertEquals(2, notifications().size());
        assertEquals(1, broadcasts().size());
    }

    @Test
    public void pushTokenRegistrationIsRetriedUntilItSucceeds() throws Exception {
        // logIn comes before the screen because the backend answers a push token registration only
        // for a known access token.
        startBackend();
        logIn("demo@example.com", "startup123");
        ActivityMainFlavor activity = Robolectric.buildActivity(ActivityMainFlavor.class).setup().get();
        // pushToken is private, so it is written by reflection, and setAccessible must be called
        // before set.
        java.lang.reflect.Field token = ActivityMainFlavor.class.getDeclaredField("pushToken");
        token.setAccessible(true);
        token.set(activity, "push-token-1");
        // without Google Play services the advertising id can't be read: nothing is registered, and
        // the next start tries again
        activity.logPushTokenRecreate();
        // A condition that never holds makes the test wait the whole span, so any registration
        // already started has a chance to finish before the check.
        passTime(() -> false);
        assertFalse(SessionStore.instance.getLoginState().isRegistered());
        // the registration itself, as logPushTokenRecreate sends it
        StartupApi.INSTANCE.registerPushToken("push-token-1", "");
        JSONObject account = data.getJSONArray("accounts").getJSONObject(0);
        // The backend writes the token into the account object the test reads from data, so
        // polling that object shows when the registration has arrived.
        assertTrue(passTime(() -> "push-token-1".equals(account.optString("push_token"))));
    }

    @Test
    public void alarmNotifiesWithTheReasonOnlyForAPositiveTimestamp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new AlarmReceiver().onReceive(app, new Intent().putExtra("reason", "Deadline tomorrow").putExtra("timestamp", 1797000000000L));
        // Robolectric only records services started through startService, so the intent is taken
        // from its queue and the service is built by hand with it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // startCommand gets no flags and start id 1; the second run below uses id 2.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        assertTrue(passTime(() -> notifications().size() == 1));
        Notification notification = notifications().get(0);
        assertEquals("Deadline tomorrow", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent carries the reason under the "message" extra as well as in the visible
        // text.
        assertEquals("Deadline tomorrow", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message"));

        // This intent has no timestamp, so no second notification may appear.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("reason", "no time"));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 2);
        passTime(() -> false);
        assertEquals(1, notifications().size());
        // After the one start taken above, no further service start may be left in the queue.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void trackerReportsOnlyTheFirstStartAndTheLastStop() throws Exception {
        startBackend();
        List<String> events = new ArrayList<>();
        // Both main screens are only created, not started, so neither counts for the tracker until
        // start is called.
        ActivityController<ActivityMainFlavor> first = Robolectric.buildActivity(ActivityMainFlavor.class).create();
        ActivityController<ActivityMainFlavor> second = Robolectric.buildActivity(ActivityMainFlavor.class).create();
        // The listener is set after both creates and before any start, so only start and stop
        // events are recorded.
        StartupApplication.getInstance().getForegroundTracker().setListener(new ForegroundListener() {
            @Override
            public void onEnterBackground() {
                events.add("background");
            }

            @Override
            public void onReturnToForeground() {
                events.add("foreground");
            }
        });
        first.start();
        second.start();
        // An intro that starts and stops while both main screens are started must add no event.
        Robolectric.buildActivity(ActivityIntro.class).create().start().stop();
        // Waiting until the intro has asked for its next activity lets its pending work run before
        // the main screens stop.
        assertTrue(passTime(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        first.stop();
        // One of two started screens stopping keeps the app in the foreground; only the last stop
        // reports "background".
        assertEquals(List.of("foreground"), events);
        second.stop();
        assertEquals(List.of("foreground", "background"), events);
    }
}
