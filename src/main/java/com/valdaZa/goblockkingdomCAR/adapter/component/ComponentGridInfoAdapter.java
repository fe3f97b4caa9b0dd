/*
 * Reuses ComponentListAdapter's row binding unchanged; the grid with info look comes only from the
 * row layout id passed in.
 */
package com.valdaZa.goblockkingdomCAR.adapter.component;

import android.app.Activity;

import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

import java.util.ArrayList;

/**
 * Shows a place's child lists in the grid with info style; rows as in ComponentListAdapter.
 */
public class ComponentGridInfoAdapter extends ComponentListAdapter {

    public ComponentGridInfoAdapter(Activity activity, int layoutId, ArrayList<MyListDraft> items) {
        super(activity, layoutId, items);
    }
}
