package com.valdaZa.goblockkingdomCAR.act.itm;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

/**
 * A list item, opened from a notification with its uid.
 */
public class ItmVActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsStore session = new PrefsStore(this);
        if (session.isPremiumIconEnabled()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }
        getLayoutInflater().inflate(R.layout.content_subject, (ViewGroup) findViewById(R.id.container));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            AppUtils.styleToolbar(this, toolbar);
            TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            AppUtils.styleToolbarTitle(this, title);
            title.setText(R.string.item_title);
        }

        ((TextView) findViewById(R.id.subject)).setText(getString(R.string.item_view_uid, getIntent().getStringExtra(AppUtils.EXTRA_ITEM_VIEW_UID)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
