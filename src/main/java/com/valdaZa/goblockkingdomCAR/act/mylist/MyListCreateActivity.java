/*
 * Starts a new list draft. It picks a dark or plain layout from a stored preference, sets up the
 * toolbar with an up arrow and builds the draft from intent extras. On first creation it also adds
 * a ComponentCallback fragment to the container. getList hands out that draft and getMode reports
 * 0.
 */
package com.valdaZa.goblockkingdomCAR.act.mylist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.ComponentCallback;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

public class MyListCreateActivity extends MyListActivity {

    private MyListDraft list;

    @Override
    public MyListDraft getList() {
        return list;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must hold toolbar, toolbar_title and container, since the lookups below run
        // either way.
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

        Intent intent = getIntent();
        // A fresh draft is built from the intent on every onCreate, including after a rotation,
        // unlike the update screen which reuses its retained draft.
        list = new MyListDraft();
        list.componentViewUid = intent.getStringExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID);
        list.componentType = intent.getStringExtra(AppUtils.EXTRA_COMPONENT_TYPE);
        // The preset name is copied only when a preset id is present.
        if(intent.getStringExtra(AppUtils.EXTRA_PRESET_ID) != null) {
            list.presetId = intent.getStringExtra(AppUtils.EXTRA_PRESET_ID);
            list.presetName = intent.getStringExtra(AppUtils.EXTRA_PRESET_NAME);
        }
        list.listMode = 0;

        // After recreation the fragment manager restores the fragment already added, so adding
        // again would stack a second one.
        if (savedInstanceState == null) {
            ComponentCallback fragment = new ComponentCallback();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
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
