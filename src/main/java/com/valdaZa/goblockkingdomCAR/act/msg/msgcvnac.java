/*
 * Shows the two parties read from the opening intent. While in the foreground it listens for
 * ACTION_CHAT_MESSAGE broadcasts and appends a line for each one whose four party extras equal
 * those this screen was opened with. The receiver is registered in onResume and unregistered in
 * onPause, so messages that arrive while the screen is hidden are not added here. Missing type
 * extras read as 0 on both sides of the match.
 */
package com.valdaZa.goblockkingdomCAR.act.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

/**
 * The conversation between the two parties it is opened with. While it shows, each message of this
 * conversation that the messaging service broadcasts is added below.
 */
public class msgcvnac extends BaseActivity {

    /**
     * The four party fields are set once in onCreate and are the key that every broadcast is
     * matched against.
     */
    private int toType;
    private String toViewUid;
    private int fromType;
    private String fromViewUid;
    private TextView messagesView;

    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages of other conversations belong to their own notifications.
            if (intent.getIntExtra(AppUtils.EXTRA_TO_TYPE, 0) == toType
                    && intent.getIntExtra(AppUtils.EXTRA_FROM_TYPE, 0) == fromType
                    && String.valueOf(toViewUid).equals(intent.getStringExtra(AppUtils.EXTRA_TO_VIEW_UID))
                    && String.valueOf(fromViewUid).equals(intent.getStringExtra(AppUtils.EXTRA_FROM_VIEW_UID))) {
                // Each match adds one line built from the sender uid alone.
                messagesView.append(getString(R.string.chat_new_message, fromViewUid) + "\n");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showHost(R.layout.content_chat, R.string.chat_title, true);

        Intent intent = getIntent();
        toType = intent.getIntExtra(AppUtils.EXTRA_TO_TYPE, 0);
        toViewUid = intent.getStringExtra(AppUtils.EXTRA_TO_VIEW_UID);
        fromType = intent.getIntExtra(AppUtils.EXTRA_FROM_TYPE, 0);
        fromViewUid = intent.getStringExtra(AppUtils.EXTRA_FROM_VIEW_UID);

        ((TextView) findViewById(R.id.chat_parties)).setText(
                getString(R.string.chat_parties, fromViewUid, fromType, toViewUid, toType));
        messagesView = (TextView) findViewById(R.id.chat_messages);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(chatReceiver, new IntentFilter(AppUtils.ACTION_CHAT_MESSAGE));
    }

    @Override
    protected void onPause() {
        // Unregistering here must stay paired with the registration in onResume, since
        // unregistering a receiver that is not registered throws.
        unregisterReceiver(chatReceiver);
        super.onPause();
    }
}
