/*
 * Maps pager positions to the PartnerInfoTab constants by ordinal, with one page per constant. The
 * position equal to SALES's ordinal gets a new PartnerSalesFragment and every other position gets
 * a new PartnerProductFragment.
 */
package com.valdaZa.goblockkingdomCAR.adapter.partnerinfo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.partnerinfo.PartnerProductFragment;
import com.valdaZa.goblockkingdomCAR.partnerinfo.PartnerSalesFragment;

/**
 * The partner screen's pages, one per AppUtils.PartnerInfoTab: products, then sales.
 */
public class PartnerInfoPagerAdapter extends FragmentPagerAdapter {

    public PartnerInfoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == AppUtils.PartnerInfoTab.SALES.ordinal()) {
            return PartnerSalesFragment.newInstance();
        }
        // Any tab constant other than SALES falls through to the products page.
        return PartnerProductFragment.newInstance();
    }

    @Override
    public int getCount() {
        return AppUtils.PartnerInfoTab.values().length;
    }
}
