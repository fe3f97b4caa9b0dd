package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.support.v4.app.Fragment;

/**
 * The base of the list forms. ImageListAdapter tells the form which image slot the next crop
 * result fills.
 */
public abstract class BaseFormFragment extends Fragment {

    public abstract void setImageIndex(int index);
}
