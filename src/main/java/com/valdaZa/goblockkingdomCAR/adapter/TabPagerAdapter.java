/*
 * Supplies the fragment for each tab of the list screen, choosing between two sets of five
 * fragments by a mode fixed at construction. Mode 0 gets the plain list fragments. Any other mode
 * gets MyListProductFormFragment and the "2" variants, in the same tab order. A new instance is
 * built on each getItem() call; FragmentPagerAdapter asks for one only when the fragment for that
 * position is not already attached.
 */
package com.valdaZa.goblockkingdomCAR.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListBlogFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListBlogFragment2;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListPlaceFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListPlaceFragment2;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListPpobFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListPpobFragment2;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListProductFormFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListProductFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListServiceFragment;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListServiceFragment2;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Compared only against 0, so every nonzero value selects the second set.
     */
    private int mode;
    private int tabCount;

    public TabPagerAdapter(FragmentManager fm, int mode) {
        super(fm);
        // The tab count follows the FormType enum, not the five cases in getItem(). If the enum has
        // more than five values, the extra tabs get the first fragment.
        this.tabCount = AppUtils.FormType.values().length;
        this.mode = mode;
    }

    @Override
    public Fragment getItem(int position) {
        // position + 1 maps the zero-based tab index onto cases 1 to 5. Because default falls
        // through into case 1, any index outside that range, negative ones included, gives the
        // product fragment of the chosen set.
        if (mode == 0) switch (position + 1) {
            default:
            case 1:
                return new MyListProductFragment();
            case 2:
                return new MyListServiceFragment();
            case 3:
                return new MyListBlogFragment();
            case 4:
                return new MyListPlaceFragment();
            case 5:
                return new MyListPpobFragment();
        }
        else switch (position + 1) {
            default:
            case 1:
                return new MyListProductFormFragment();
            case 2:
                return new MyListServiceFragment2();
            case 3:
                return new MyListBlogFragment2();
            case 4:
                return new MyListPlaceFragment2();
            case 5:
                return new MyListPpobFragment2();
        }
    }

    @Override
    public int getCount() {
        // Fixed at construction, so it doesn't change if the mode or fragment sets would call for
        // a different count.
        return tabCount;
    }
}
