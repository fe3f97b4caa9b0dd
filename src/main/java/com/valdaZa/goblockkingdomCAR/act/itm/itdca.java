/*
 * Shows the item and detail uids passed in EXTRA_ITEM_VIEW_UID and EXTRA_DETAIL_VIEW_UID, in that
 * order, as the two arguments of the item_detail_view_uid text in the shared subject layout, under
 * the item detail title with an up arrow.
 */
package com.valdaZa.goblockkingdomCAR.act.itm;

import android.os.Bundle;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

/**
 * The detail of a list item, opened from a notification with the item and detail uids.
 */
public class itdca extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showHost(R.layout.content_subject, R.string.item_detail_title, true);

        ((TextView) findViewById(R.id.subject)).setText(getString(R.string.item_detail_view_uid,
                getIntent().getStringExtra(AppUtils.EXTRA_ITEM_VIEW_UID),
                getIntent().getStringExtra(AppUtils.EXTRA_DETAIL_VIEW_UID)));
    }
}
