/*
 * Checks how the push message service turns incoming data messages into notifications, broadcasts
 * and token uploads. Each test feeds a data map to a newly set up FirebaseMessagingService. It
 * then reads posted notifications from the shadow NotificationManager, the intent each
 * notification's content PendingIntent would start, or broadcasts sent through the application.
 * Target screens are started from those intents, and the text they show proves the extras were
 * enough to open the right subject. Requests and stored state come from ServerTestBase's test
 * server.
 */
package com.valdaZa.goblockkingdomCAR.hlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.ServerTestBase;
import com.valdaZa.goblockkingdomCAR.act.act.AccountBalanceAct;
import com.valdaZa.goblockkingdomCAR.act.itm.ItmVActivity;
import com.valdaZa.goblockkingdomCAR.act.itm.itdca;
import com.valdaZa.goblockkingdomCAR.act.msg.msgcvnac;
import com.valdaZa.goblockkingdomCAR.act.ord.ordcpact;
import com.valdaZa.goblockkingdomCAR.act.ord.ordetact;
import com.valdaZa.goblockkingdomCAR.act.ordersell.OrderSellDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushTest extends ServerTestBase {

    /**
     * Shared by the helpers for system services, preferences and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pairs consecutive arguments as key and value, so push("category", "4", "view_uid", "ord-1")
     * gives {category=4, view_uid=ord-1}. An odd count fails with an index error on the last key.
     */
    private static Map<String, String> push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * A category "0" chat from a type 2 sender to the type 1 recipient me-1; only the sender uid
     * varies between tests.
     */
    private static Map<String, String> chat(String from) {
        return push("category", "0", "title", "Chat", "message", "Hi", "from_type", "2",
                "from_view_uid", from, "to_type", "1", "to_view_uid", "me-1");
    }

    private void receive(Map<String, String> data) {
        // setupService creates a new service instance for every message, so nothing carries over
        // in the service object between calls.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        // The intent stored in the notification's content PendingIntent, which is what a tap on
        // the notification starts.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachCategoryPostsOneNotificationThatOpensItsScreen() {
        // Screens started below run with this login token saved.
        new PrefsStore(app).saveLogin("token-partner-1");
        // data, screen, {extra, value}..., {view id, text it shows}
        Object[][] rows = {
                {chat("usr-9"), msgcvnac.class, new Object[]{AppUtils.EXTRA_FROM_TYPE, 2,
                        AppUtils.EXTRA_FROM_VIEW_UID, "usr-9", AppUtils.EXTRA_TO_TYPE, 1, AppUtils.EXTRA_TO_VIEW_UID, "me-1"},
                        R.id.chat_parties, "From usr-9 (type 2) to me-1 (type 1)"},
                {push("category", "2", "title", "Sold", "message", "M2", "view_uid", "so-1"), OrderSellDetailActivity.class,
                        new Object[]{AppUtils.EXTRA_ORDER_VIEW_UID, "so-1"}, R.id.subject, "Sell order so-1"},
                {push("category", "4", "title", "Order", "message", "M4", "view_uid", "ord-1", "order_status", "1"), ordcpact.class,
                        new Object[]{AppUtils.EXTRA_ORDER_VIEW_UID, "ord-1"}, R.id.subject, "Order ord-1"},
                {push("category", "4", "title", "Order", "message", "M4", "view_uid", "ord-2", "order_status", "3"), ordetact.class,
                        new Object[]{AppUtils.EXTRA_ORDER_VIEW_UID, "ord-2"}, R.id.order_view_uid, "Order ord-2"},
                {push("category", "6", "title", "Detail", "message", "M6", "view_uid", "det-1", "list_view_uid", "lst-1"), itdca.class,
                        new Object[]{AppUtils.EXTRA_ITEM_VIEW_UID, "lst-1", AppUtils.EXTRA_DETAIL_VIEW_UID, "det-1"},
                        R.id.subject, "Item lst-1, detail det-1"},
                {push("category", "7", "title", "Item", "message", "M7", "view_uid", "itm-1"), ItmVActivity.class,
                        new Object[]{AppUtils.EXTRA_ITEM_VIEW_UID, "itm-1"}, R.id.subject, "Item itm-1"},
                {push("category", "9", "title", "Drive", "message", "M9", "view_uid", "ord-3"), ordetact.class,
                        new Object[]{AppUtils.EXTRA_ORDER_VIEW_UID, "ord-3", AppUtils.EXTRA_DRIVER_FLAG, 1},
                        R.id.toolbar_title, "Driver order"},
                {push("category", "10", "title", "Balance", "message", "M10"), AccountBalanceAct.class,
                        new Object[]{}, R.id.account_balance, "IDR 250,000"},
        };
        // Category 4 picks its screen by order_status: "1" opens ordcpact and "3" opens ordetact.
        // Category 9 also opens ordetact but adds the driver flag.
        for (Object[] row : rows) {
            @SuppressWarnings("unchecked") Map<String, String> data = (Map<String, String>) row[0];
            // Cleared before each row, so the single notification read below belongs to this
            // message.
            app.getSystemService(NotificationManager.class).cancelAll();
            receive(data);

            // data.toString() is the failure message, naming the row that broke.
            assertEquals(data.toString(), 1, notifications().size());
            Notification notification = notifications().get(0);
            assertEquals(data.get("title"), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(data.get("message"), notification.extras.getString(Notification.EXTRA_TEXT));
            Intent intent = opens(notification);
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            Object[] extras = (Object[]) row[2];
            for (int i = 0; i < extras.length; i += 2) {
                // Bundle.get returns the stored boxed value, so types matter. from_type arrives as
                // the string "2" but must be put as the int 2, and the driver flag as the int 1.
                assertEquals(extras[i + 1], intent.getExtras().get((String) extras[i]));
            }

            // Starting the screen from the notification's own intent shows that the extras alone
            // are enough to load and show the subject.
            final Activity screen = Robolectric.buildActivity((Class<? extends Activity>) row[1], intent).setup().get();
            final int id = (Integer) row[3];
            assertTrue(data.toString(), waitUntil(() -> row[4].equals(text(screen, id))));
        }

        app.getSystemService(NotificationManager.class).cancelAll();
        // Category 5 is dropped without any notification.
        receive(push("category", "5", "title", "T", "message", "M"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void driverOrderSoundsTheSavedDriverSound() {
        // With no saved sound, the driver channel id ends in notification_sound.
        receive(push("category", "9", "title", "Drive", "message", "M9", "view_uid", "ord-3"));
        assertEquals("CUSTOM_DRIVER_notification_sound", notifications().get(0).getChannelId());

        // Cleared so that get(0) below is the second notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        // A saved sound URI gives a channel of its own whose id ends in the URI's last segment,
        // 42, and the notification plays that URI. A separate channel per sound matters because
        // Android fixes a channel's sound once the channel is created.
        new PrefsStore(app).saveDriverNotificationUri("content://media/internal/audio/media/42");
        receive(push("category", "9", "title", "Drive", "message", "M9", "view_uid", "ord-4"));
        assertEquals("CUSTOM_DRIVER_42", notifications().get(0).getChannelId());
        assertEquals(Uri.parse("content://media/internal/audio/media/42"), notifications().get(0).sound);
    }

    @Test
    public void chatOnTopIsBroadcastToTheOpenConversation() {
        Intent open = new Intent(app, msgcvnac.class)
                .putExtra(AppUtils.EXTRA_FROM_TYPE, 2).putExtra(AppUtils.EXTRA_FROM_VIEW_UID, "usr-9")
                .putExtra(AppUtils.EXTRA_TO_TYPE, 1).putExtra(AppUtils.EXTRA_TO_VIEW_UID, "me-1");
        msgcvnac screen = Robolectric.buildActivity(msgcvnac.class, open).setup().get();
        // A fake app task whose top activity is the conversation screen makes that screen count as
        // being in front.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo top = new ActivityManager.RecentTaskInfo();
        top.topActivity = new ComponentName(app, msgcvnac.class);
        ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(top);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));

        // Both chats are broadcast, whatever the sender, but the open screen shows only usr-9's
        // message, which matches its own parties.
        receive(chat("usr-9"));
        receive(chat("usr-8"));
        // Broadcasts reach the open screen through the main looper, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> broadcasts = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppUtils.ACTION_CHAT_MESSAGE.equals(sent.getAction())) {
                broadcasts.add(sent);
            }
        }
        assertEquals(2, broadcasts.size());
        assertEquals("usr-9", broadcasts.get(0).getStringExtra(AppUtils.EXTRA_FROM_VIEW_UID));
        // Party types travel as ints in the broadcast; the fallback 0 makes a missing extra fail.
        assertEquals(2, broadcasts.get(0).getIntExtra(AppUtils.EXTRA_FROM_TYPE, 0));
        assertEquals("me-1", broadcasts.get(0).getStringExtra(AppUtils.EXTRA_TO_VIEW_UID));
        assertEquals(1, broadcasts.get(0).getIntExtra(AppUtils.EXTRA_TO_TYPE, 0));
        // Only the message of the open conversation shows there.
        assertEquals("New message from usr-9\n", text(screen, R.id.chat_messages));
    }

    @Test
    public void notificationsForDifferentSubjectsStayApartAndOpenTheirOwn() {
        // Two orders and two chats with different subjects must give four separate notifications,
        // none replacing another.
        receive(push("category", "4", "title", "Order", "message", "M", "view_uid", "A-0001"));
        receive(push("category", "4", "title", "Order", "message", "M", "view_uid", "B-0001"));
        receive(chat("usr-1"));
        receive(chat("usr-2"));

        List<Notification> posted = notifications();
        assertEquals(4, posted.size());
        List<String> opened = new ArrayList<>();
        for (Notification notification : posted) {
            Intent intent = opens(notification);
            // Order notifications carry the order uid and chats carry the sender uid, so one list
            // of keys covers both.
            opened.add(intent.hasExtra(AppUtils.EXTRA_ORDER_VIEW_UID)
                    ? intent.getStringExtra(AppUtils.EXTRA_ORDER_VIEW_UID)
                    : intent.getStringExtra(AppUtils.EXTRA_FROM_VIEW_UID));
        }
        // Sorted, because the order in which getAllNotifications returns them is not part of the
        // check.
        Collections.sort(opened);
        assertEquals("[A-0001, B-0001, usr-1, usr-2]", opened.toString());
    }

    @Test
    public void tokenRefreshSendsTheTokenToTheServer() throws Exception {
        // The login token is saved first because the refresh request carries it.
        new PrefsStore(app).saveLogin("token-partner-1");
        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();

        // The token the service read is compared with what the request sent and what the server
        // stored.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(waitUntil(() -> requests("refresh_token").size() == 1));
        Map<String, String> form = requests("refresh_token").get(0);
        assertEquals(token, form.get("firebase_token"));
        assertEquals("token-partner-1", form.get(AppUtils.KEY_TOKEN));
        assertEquals(app.getString(R.string.app_view_uid), form.get(AppUtils.KEY_APP_VIEW_UID));
        // The backend records the token on its first user once it has handled the request.
        assertTrue(waitUntil(() -> token.equals(server.backend().state().optJSONArray("users")
                .optJSONObject(0).optString("firebase_token"))));
    }
}
