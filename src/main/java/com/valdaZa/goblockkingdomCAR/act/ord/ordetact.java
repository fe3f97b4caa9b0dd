/*
 * Hosts an OrderListFragment in the shared toolbar layout, choosing the dark or plain layout from
 * a stored preference and wiring the toolbar's up arrow to back navigation.
 */
package com.valdaZa.goblockkingdomCAR.act.ord;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.fragment.ord.OrderListFragment;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

public class ordetact extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Whichever layout is picked must contain toolbar, toolbar_title and container, because
        // both branches feed the same lookups.
        PrefsStore session = new PrefsStore(this);
        if (session.isPremiumIconEnabled()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            AppUtils.styleToolbar(this, toolbar);
            AppUtils.styleToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // Only the first creation adds the fragment; after a recreation the fragment manager
        // restores it, so adding here again would place two lists in the container.
        if (savedInstanceState == null) {
            OrderListFragment orderList = new OrderListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, orderList).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
