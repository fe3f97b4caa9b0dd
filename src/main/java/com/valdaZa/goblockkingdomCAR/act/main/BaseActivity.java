/*
 * Screens call showHost in place of setContentView. It picks the host layout from the premium icon
 * setting, places the screen's content in its container and sets up the toolbar with its own title
 * view. Subclasses that don't handle the home arrow themselves get it acting as back.
 */
package com.valdaZa.goblockkingdomCAR.act.main;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

/**
 * The common base of the app's screens: the themed host layout with its toolbar, and the up
 * arrow acting as back.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows act_def (act_def_black with the black icons) with the content layout, if any, in its
     * container, and the toolbar with the title, if any, and the up arrow when asked.
     */
    protected void showHost(int content, int title, boolean up) {
        // The layout is chosen at this call only; a change of the setting shows when a screen
        // calls showHost again.
        if (new PrefsStore(this).isPremiumIconEnabled()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }
        // Passing 0 leaves the container empty, for screens that fill it with a fragment instead.
        if (content != 0) {
            getLayoutInflater().inflate(content, (ViewGroup) findViewById(R.id.container));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(up);
        // The action bar's own title is cleared so that only the toolbar_title view shows a title.
        setTitle(null);

        AppUtils.styleToolbar(this, toolbar);
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        AppUtils.styleToolbarTitle(this, titleView);
        // A title of 0 keeps whatever text the layout gives toolbar_title.
        if (title != 0) {
            titleView.setText(title);
        }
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
