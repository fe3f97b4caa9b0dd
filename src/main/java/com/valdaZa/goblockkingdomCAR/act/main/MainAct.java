/*
 * Launcher that sends a signed-out user to LgnAct and closes itself; otherwise it shows the host
 * layout with no title or up arrow and puts PartnerInfoFragment in its container.
 */
package com.valdaZa.goblockkingdomCAR.act.main;

import android.content.Intent;
import android.os.Bundle;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.aut.LgnAct;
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
            // Returning here skips showHost, so nothing is drawn for a screen that is already
            // finishing.
            return;
        }

        showHost(0, 0, false);

        // After a recreation the fragment manager restores the fragment itself, and adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PartnerInfoFragment()).commit();
        }
    }
}
