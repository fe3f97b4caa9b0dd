/*
 * Reuses ComponentListAdapter's row binding unchanged; the detailed list look comes only from the
 * row layout id passed in.
 */
package com.valdaZa.goblockkingdomCAR.adapter.component;

import android.app.Activity;

import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

import java.util.ArrayList;

/**
 * Shows a place's child lists in the detailed list style; rows as in ComponentListAdapter.
 */
public class ComponentListDetailAdapter extends ComponentListAdapter {

    public ComponentListDetailAdapter(Activity activity, int layoutId, ArrayList<MyListDraft> items) {
        super(activity, layoutId, items);
    }
}
