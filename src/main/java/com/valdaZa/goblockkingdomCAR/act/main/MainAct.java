package com.valdaZa.goblockkingdomCAR.act.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.aut.LgnAct;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.partnerinfo.PartnerInfoFragment;

/**
 * The launcher: the partner screen. A signed-out user is sent to the sign-in screen.
 */
public class MainAct extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsStore session = new PrefsStore(this);
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LgnAct.class));
            finish();
            return;
        }

        if (session.isPremiumIconEnabled()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            setTitle(null);

            AppUtils.styleToolbar(this, toolbar);
            AppUtils.styleToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PartnerInfoFragment()).commit();
        }
    }
}
