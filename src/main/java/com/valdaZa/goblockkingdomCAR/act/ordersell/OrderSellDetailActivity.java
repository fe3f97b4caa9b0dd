/*
 * Hosts an OrderSellDetailFragment in the shared toolbar layout. It takes the dark or plain layout
 * from a stored preference, styles the toolbar when an action bar exists and sends its up arrow to
 * back navigation.
 */
package com.valdaZa.goblockkingdomCAR.act.ordersell;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.fragment.ordersell.OrderSellDetailFragment;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

public class OrderSellDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        // Guarded by the saved state so a recreated activity keeps the restored fragment instead
        // of adding a second one.
        if (savedInstanceState == null) {
            OrderSellDetailFragment orderSellDetail = new OrderSellDetailFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, orderSellDetail).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled in onCreate; returning true consumes it after running the
        // back action, while other items fall through to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
