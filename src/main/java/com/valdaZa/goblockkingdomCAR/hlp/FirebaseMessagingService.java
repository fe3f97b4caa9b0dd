/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived passes the
 * data map to handleMessage, which switches on the integer "category" to choose a target activity
 * and extras, derive a notification id from the category plus the subject's key, and pick a sound.
 * showNotification then creates a channel on Android O and later and posts the notification under
 * that id, so a later message for the same subject replaces the earlier one. Chat messages
 * (category 0) post their own notification and may also broadcast to the conversation screen when
 * it is on top. Unknown categories post nothing.
 */
package com.valdaZa.goblockkingdomCAR.hlp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.act.AccountBalanceAct;
import com.valdaZa.goblockkingdomCAR.act.itm.ItmVActivity;
import com.valdaZa.goblockkingdomCAR.act.itm.itdca;
import com.valdaZa.goblockkingdomCAR.act.msg.msgcvnac;
import com.valdaZa.goblockkingdomCAR.act.ord.ordcpact;
import com.valdaZa.goblockkingdomCAR.act.ord.ordetact;
import com.valdaZa.goblockkingdomCAR.act.ordersell.OrderSellDetailActivity;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Every case sets title, body, notifUid, intent and uri before the shared showNotification
     * call at the end; only case 0 posts its own and returns.
     */
    private void handleMessage(Map<String, String> data) {
        String title;
        String body;
        PendingIntent intent = null;
        Uri uri;
        // Stays 0, the default channel, except in case 9, which selects the driver channel.
        int group = 0;
        int notifUid = 0;
        String orderViewUid;
        String toViewUid;
        int toType;
        String fromViewUid;
        int fromType;

        // Integer.parseInt throws NumberFormatException when "category" is missing or not numeric,
        // so such a message ends here with nothing shown.
        switch (Integer.parseInt(data.get("category"))) {
            case 0:
                title = data.get("title");
                body = data.get("message");
                // from_type and to_type go through the same parseInt, so a chat message missing
                // either throws as well.
                fromType = Integer.parseInt(data.get("from_type"));
                fromViewUid = data.get("from_view_uid");
                toType = Integer.parseInt(data.get("to_type"));
                toViewUid = data.get("to_view_uid");

                Intent notificationIntent = new Intent(this, msgcvnac.class);
                notificationIntent.putExtra(AppUtils.EXTRA_TO_TYPE, toType);
                notificationIntent.putExtra(AppUtils.EXTRA_TO_VIEW_UID, toViewUid);
                notificationIntent.putExtra(AppUtils.EXTRA_FROM_VIEW_UID, fromViewUid);
                notificationIntent.putExtra(AppUtils.EXTRA_FROM_TYPE, fromType);

                // If the target activity is already in the task, the activities above it are
                // finished and it is brought forward.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The key holds the category and both ends of the conversation, so e.g.
                // "0|1|a|2|b" and "0|1|c|2|b" get different ids, and repeat messages in one chat
                // replace a single notification.
                notifUid = hashToId(0 + "|" + fromType + "|" + fromViewUid + "|" + toType + "|" + toViewUid);
                // Every PendingIntent here uses the notification id as its request code. Extras do
                // not count toward PendingIntent identity, so this keeps one PendingIntent per
                // subject, and FLAG_UPDATE_CURRENT rewrites only that subject's own.
                intent = PendingIntent.getActivity(this, notifUid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // Posted here because this case returns before the shared call at the end of the
                // method.
                showNotification(notifUid, intent, title, body, uri, group);

                // Broadcast to update the conversation screen when it is on top
                ComponentName top = getTopActivity();
                // Null when no task was found; the broadcast is then skipped and only the
                // notification remains.
                if (top != null) {
                    String topActivity = top.getClassName();

                    // Only while the conversation screen is on top does it also get an
                    // ACTION_CHAT_MESSAGE broadcast with the same four extras, alongside the
                    // notification posted above.
                    if (topActivity.equals(msgcvnac.class.getName())) {
                        Intent broadCastIntent = new Intent(AppUtils.ACTION_CHAT_MESSAGE);
                        broadCastIntent.putExtra(AppUtils.EXTRA_TO_TYPE, toType);
                        broadCastIntent.putExtra(AppUtils.EXTRA_TO_VIEW_UID, toViewUid);
                        broadCastIntent.putExtra(AppUtils.EXTRA_FROM_VIEW_UID, fromViewUid);
                        broadCastIntent.putExtra(AppUtils.EXTRA_FROM_TYPE, fromType);

                        sendBroadcast(broadCastIntent);
                        return;
                    }
                }

                // Returns rather than breaks, so the shared call below does not post this
                // notification a second time.
                return;
            case 2:
                title = data.get("title");
                body = data.get("message");
                orderViewUid = data.get("view_uid");

                Intent orderSellIntent = new Intent(this, OrderSellDetailActivity.class);
                orderSellIntent.putExtra(AppUtils.EXTRA_ORDER_VIEW_UID, orderViewUid);

                orderSellIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Keyed on the order's view_uid alone, so successive notices for one order replace
                // each other.
                notifUid = hashToId(2 + "|" + orderViewUid);
                intent = PendingIntent.getActivity(this, notifUid, orderSellIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 4:
                title = data.get("title");
                body = data.get("message");
                String viewUid = data.get("view_uid");
                String orderStatus = data.get("order_status");

                Intent orderIntent;
                // An order_status of exactly "1" opens ordcpact; any other value, or none, opens
                // ordetact.
                if (orderStatus != null && orderStatus.equals("1")) {
                    orderIntent = new Intent(this, ordcpact.class);
                } else {
                    orderIntent = new Intent(this, ordetact.class);
                }

                orderIntent.putExtra(AppUtils.EXTRA_ORDER_VIEW_UID, viewUid);

                orderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                notifUid = hashToId(4 + "|" + viewUid);
                intent = PendingIntent.getActivity(this, notifUid, orderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 9:
                title = data.get("title");
                body = data.get("message");
                viewUid = data.get("view_uid");

                Intent driverOrderIntent = new Intent(this, ordetact.class);
                driverOrderIntent.putExtra(AppUtils.EXTRA_DRIVER_FLAG, 1);
                driverOrderIntent.putExtra(AppUtils.EXTRA_ORDER_VIEW_UID, viewUid);

                driverOrderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Shares ordetact with case 4, but the "9|" prefix keeps its ids apart from case 4
                // ids for the same order.
                notifUid = hashToId(9 + "|" + viewUid);
                // A sound saved in PrefsStore overrides the default; it also names the driver
                // channel in showNotification.
                String driverSound = new PrefsStore(this).getDriverNotificationUri();
                if (driverSound != null) {
                    uri = Uri.parse(driverSound);
                } else {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                intent = PendingIntent.getActivity(this, notifUid, driverOrderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Only this case sets group 1, so only it goes to the sound-specific driver
                // channel.
                group = 1;
                break;
            case 6:
                title = data.get("title");
                body = data.get("message");
                viewUid = data.get("view_uid");
                String listViewUid = data.get("list_view_uid");

                Intent itemDetailIntent = new Intent(this, itdca.class);
                itemDetailIntent.putExtra(AppUtils.EXTRA_ITEM_VIEW_UID, listViewUid);
                itemDetailIntent.putExtra(AppUtils.EXTRA_DETAIL_VIEW_UID, viewUid);

                itemDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Keyed on list_view_uid rather than view_uid, so every detail notice for one list
                // shares one notification, the newest replacing the last.
                notifUid = hashToId(6 + "|" + listViewUid);
                intent = PendingIntent.getActivity(this, notifUid, itemDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 7:
                title = data.get("title");
                body = data.get("message");
                viewUid = data.get("view_uid");

                Intent itemIntent = new Intent(this, ItmVActivity.class);
                itemIntent.putExtra(AppUtils.EXTRA_ITEM_VIEW_UID, viewUid);

                itemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                notifUid = hashToId(7 + "|" + viewUid);
                intent = PendingIntent.getActivity(this, notifUid, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 10:
                title = data.get("title");
                body = data.get("message");

                Intent balanceIntent = new Intent(this, AccountBalanceAct.class);
                balanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Keyed on the message text, so balance notices with identical text replace each
                // other while different texts stack up.
                notifUid = hashToId(10 + "|" + body);
                intent = PendingIntent.getActivity(this, notifUid, balanceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            default:
                return;
        }

        // Shared posting step for every case that breaks out of the switch.
        showNotification(notifUid, intent, title, body, uri, group);
    }

    /**
     * String.hashCode mixes every character of the key, so keys that differ anywhere (such as two
     * chats from different senders) get different ids, but for the rare pair whose 32-bit hashes
     * meet.
     */
    private int hashToId(String uid) {
        return uid.hashCode();
    }

    /**
     * Shows a notification; a group of 1 uses a driver channel bound to the given sound.
     */
    public void showNotification(int notifUid, PendingIntent intent, String title, String body, Uri uri, int group) {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "CUSTOM";
        Notification.Builder builder;

        // On Android O and later the channel's settings decide sound, vibration and lights, and a
        // channel that already exists keeps its original sound, so the driver channel id carries
        // the sound's last path segment: a sound ending in "/42" gets channel "CUSTOM_DRIVER_42",
        // and choosing another sound makes a new channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            if (group == 1) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "_DRIVER_" + uri.getLastPathSegment(), "Custom DRIVER Name", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Custom DRIVER Channel");
            } else {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Custom Name", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Custom Channel");
            }
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            notificationChannel.setSound(uri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            // Creating a channel with an id that already exists does not change its sound or
            // importance.
            notificationManager.createNotificationChannel(notificationChannel);
            if (group == 1) {
                // The builder's channel id must match the channel created above, so it is built
                // the same way.
                builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID + "_DRIVER_" + uri.getLastPathSegment());
            } else {
                builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            }
        } else {

            // Before Android O there are no channels; the sound and priority set on the builder
            // below apply directly.
            builder = new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVibrate(new long[0]);
            }
        }

        // setAutoCancel dismisses the notification when tapped; setSound and setPriority matter
        // only below Android O, where no channel overrides them.
        builder
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.icon)
                .setSound(uri)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_HIGH);

        if (notificationManager != null) {
            // notify with an id already showing replaces that notification, which is how the
            // subject-keyed ids prevent duplicates.
            notificationManager.notify(notifUid, builder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; every field handleMessage needs must come in it.
        Map<String, String> data = remoteMessage.getData();

        handleMessage(data);
    }

    /**
     * Returns the top activity of the first task, or null when there is none. From Android M it
     * uses getAppTasks, which lists only this app's tasks; before that it asks getRunningTasks for
     * one task.
     */
    public ComponentName getTopActivity() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final List<ActivityManager.AppTask> taskInfo = manager.getAppTasks();

            if (taskInfo.size() > 0) {
                return taskInfo.get(0).getTaskInfo().topActivity;
            }
            return null;
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);

            if (taskInfo.size() > 0) {
                return taskInfo.get(0).topActivity;
            }
            return null;
        }
    }
}
