/*
 * Shows a tab strip over a ViewPager whose pages come from PartnerInfoPagerAdapter, and keeps the
 * two in step. The adapter is built once in onCreate. Each onCreateView inflates the layout,
 * collects the views and runs setupViews, which sets the toolbar title, wires pager and tabs to
 * each other, selects the remembered tab and restyles the strip. Swiping moves the tab selection.
 * A tab selection moves the pager, records selectedTab and calls updateTabs, so both paths end in
 * the same highlight state.
 */
package com.valdaZa.goblockkingdomCAR.partnerinfo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.adapter.partnerinfo.PartnerInfoPagerAdapter;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.wdg.tl.PartnerInfoLayout;

public class PartnerInfoFragment extends Fragment {
    private static final String TAG = PartnerInfoFragment.class.getSimpleName();

    private PartnerInfoViews views;
    private PrefsStore loginHelper;

    private int selectedTab;
    private PartnerInfoPagerAdapter pagerAdapter;

    private View rootView;

    public PartnerInfoFragment() {
    }

    private void setupViews() {
        // An app_type of 1 shows the app name in the activity's toolbar; any other value shows the
        // partner-update title.
        if (getResources().getInteger(R.integer.app_type) == 1) {
            views.title.setText(getString(R.string.app_name));
        } else {
            views.title.setText(getString(R.string.account_partner_update_toolbar_title));
        }
        this.loginHelper = new PrefsStore(getActivity());
        setupPager();
        // selectedTab starts at 0 and keeps the last chosen tab for as long as this fragment
        // instance lives, so a recreated view reopens on it. updateTabs is also called below
        // because selecting a tab that is already selected goes to onTabReselected, which does
        // nothing here.
        views.tabLayout.getTabAt(selectedTab).select();
        updateTabs();
    }

    private void setupPager() {
        views.pager.setAdapter(pagerAdapter);
        // Drops listeners already on the tab layout so the one added below is the only one moving
        // the pager.
        views.tabLayout.clearOnTabSelectedListeners();
        // A swipe changes the selected tab, which then runs onTabSelected below.
        views.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(views.tabLayout));
        views.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false jumps straight to the page without the scroll animation.
                views.pager.setCurrentItem(tab.getPosition(), false);

                selectedTab = tab.getPosition();
                updateTabs();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    // Highlights the selected tab and dims the others
    private void updateTabs() {
        // Reads the pager rather than selectedTab; onTabSelected moves the pager first, so both
        // agree by the time this runs.
        int position = views.pager.getCurrentItem();
        // Each enum value needs a tab at the same index whose custom view holds tab_menu_text and
        // tab_menu_line.
        int tabCount = AppUtils.PartnerInfoTab.values().length;

        for (int tab = 0; tab < tabCount; tab++) {
            View view = views.tabLayout.getTabAt(tab).getCustomView();
            TextView text = (TextView) view.findViewById(R.id.tab_menu_text);
            View line = view.findViewById(R.id.tab_menu_line);
            if (position == tab) {
                AppUtils.applyThemeText(getContext(), text);
                AppUtils.applyThemeBackground(getContext(), line);
            } else {
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.partner_info_tab_menu_text_inactive));
                text.setBackgroundColor(Color.WHITE);
                line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.partner_info_tab_menu_line_inactive));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView so the same adapter serves every recreated
        // view; the child fragment manager ties the page fragments to this fragment.
        pagerAdapter = new PartnerInfoPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_info, container, false);

        views = new PartnerInfoViews(rootView, getActivity());
        rootView.setTag(views);

        setupViews();

        return rootView;
    }

    public static class PartnerInfoViews {
        public final TextView title;
        public final PartnerInfoLayout tabLayout;
        public final ViewPager pager;

        public PartnerInfoViews(View rootView, Activity activity) {
            // The title sits in the activity's toolbar, so it is looked up on the activity, not in
            // this fragment's layout.
            title = (TextView) activity.findViewById(R.id.toolbar_title);
            pager = (ViewPager) rootView.findViewById(R.id.partner_info_pager);
            tabLayout = (PartnerInfoLayout) rootView.findViewById(R.id.partner_info_tab);
        }
    }
}
