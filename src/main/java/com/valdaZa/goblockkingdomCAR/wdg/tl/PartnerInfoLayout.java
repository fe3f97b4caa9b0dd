/*
 * A TabLayout that adds its own tabs when it is inflated, one per AppUtils.PartnerInfoTab value in
 * declaration order. Each tab uses the tab_partner_info layout with the value's label in its text
 * view.
 */
package com.valdaZa.goblockkingdomCAR.wdg.tl;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

/**
 * The partner screen's tabs: one per AppUtils.PartnerInfoTab, each a label over a line.
 */
public class PartnerInfoLayout extends TabLayout {

    public PartnerInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (AppUtils.PartnerInfoTab value : AppUtils.PartnerInfoTab.values()) {
            // Each tab gets its own inflated custom view. The label is set through findViewById
            // because setText on the Tab would not reach the custom layout.
            Tab tab = newTab().setCustomView(R.layout.tab_partner_info);
            ((TextView) tab.getCustomView().findViewById(R.id.tab_menu_text)).setText(value.getLabel());
            addTab(tab);
        }
    }
}
