/*
 * Shows the order uid passed in EXTRA_ORDER_VIEW_UID through the order_number text of the shared
 * subject layout, under the order title with an up arrow.
 */
package com.valdaZa.goblockkingdomCAR.act.ord;

import android.os.Bundle;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

/**
 * An order whose status is 1, opened from a notification with its uid.
 */
public class ordcpact extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showHost(R.layout.content_subject, R.string.order_title, true);

        ((TextView) findViewById(R.id.subject)).setText(getString(R.string.order_number, getIntent().getStringExtra(AppUtils.EXTRA_ORDER_VIEW_UID)));
    }
}
