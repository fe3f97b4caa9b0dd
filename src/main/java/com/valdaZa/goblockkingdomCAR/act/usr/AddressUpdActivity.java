/*
 * Hosts an AddressFragment in the shared toolbar layout and holds an Address object that other
 * code can set and read through its accessors. Unlike the order screens, it extends
 * AppCompatActivity directly.
 */
package com.valdaZa.goblockkingdomCAR.act.usr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.fragment.usr.AddressFragment;
import com.valdaZa.goblockkingdomCAR.model.Address;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

public class AddressUpdActivity extends AppCompatActivity {

    /**
     * Null until setAddress is called; it is not saved, so a recreated activity starts with null
     * again.
     */
    private Address address;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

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

        // The up arrow, title clearing and toolbar styling all run only when setSupportActionBar
        // produced an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            AppUtils.styleToolbar(this, toolbar);
            AppUtils.styleToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // Added only on first creation, because after recreation the fragment manager brings back
        // the one already added.
        if (savedInstanceState == null) {
            AddressFragment address = new AddressFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, address).commit();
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
