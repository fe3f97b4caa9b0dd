/*
 * Screen for editing a list that belongs to the draft held by MyListActivity. It shows the chosen
 * component and parent (submenu) in two rows, and each row opens a selection dialog. The dialogs
 * get this fragment and call onSelectionChanged after they write into the draft, which refreshes
 * the two rows. Below the rows, a ViewPager holds one form page per AppUtils.FormType. On first
 * display it turns to the page that matches the draft's componentType.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.adapter.TabPagerAdapter;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.wdg.dialog.SelectComponentDialog;
import com.valdaZa.goblockkingdomCAR.wdg.dialog.SelectSubmenuDialog;

/**
 * The list editor: the component and position (submenu) rows, which open their pickers, and one
 * form tab per list type, opened on the draft's type. The pickers call onSelectionChanged after
 * they write into the draft.
 */
public class ComponentCallback extends Fragment {

    /**
     * Passed to the selection dialogs together with the draft.
     */
    private PrefsStore session;
    /**
     * The activity's own draft object. The dialogs change it in place, so this screen reads their
     * changes from it.
     */
    private MyListDraft draft;
    private TextView componentName;
    private TextView submenuName;
    /**
     * Keeps its value across views rebuilt by the same fragment instance. Only the first view
     * jumps to the draft's type tab.
     */
    private boolean typeShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_component_callback, container, false);
        MyListActivity activity = (MyListActivity) getActivity();
        session = new PrefsStore(activity);
        draft = activity.getList();

        // A list created under another list starts with that list as its parent.
        if (draft.presetId != null && draft.parentViewUid == null) {
            draft.parentViewUid = draft.presetId;
            draft.submenuName = draft.presetName;
        }

        componentName = (TextView) view.findViewById(R.id.component_name);
        submenuName = (TextView) view.findViewById(R.id.submenu_name);
        view.findViewById(R.id.component_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectComponentDialog dialog = new SelectComponentDialog();
                dialog.setData(null, session, draft, ComponentCallback.this);
                dialog.show(getChildFragmentManager(), "select_component");
            }
        });
        view.findViewById(R.id.submenu_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectSubmenuDialog dialog = new SelectSubmenuDialog();
                dialog.setData(null, session, draft, ComponentCallback.this);
                dialog.show(getChildFragmentManager(), "select_submenu");
            }
        });
        // Fills both rows from the draft before the pager is built. The row fields must already be
        // assigned here, or this call would throw.
        onSelectionChanged();

        ViewPager pager = (ViewPager) view.findViewById(R.id.form_pager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.form_tabs);
        // The pages are child fragments, so they stay tied to this fragment's lifecycle. The
        // activity's mode is passed through to the adapter.
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), activity.getMode()));
        tabs.setupWithViewPager(pager);
        AppUtils.FormType[] types = AppUtils.FormType.values();
        for (int i = 0; i < types.length; i++) {
            // Tab i gets the label of the i-th FormType, which is the same order typeTab relies
            // on.
            tabs.getTabAt(i).setText(types[i].getName());
        }
        if (!typeShown) {
            typeShown = true;
            // false switches without a scroll animation.
            pager.setCurrentItem(typeTab(), false);
        }
        return view;
    }

    /** The tab of the draft's type: the type is the FormType ordinal plus one. */
    private int typeTab() {
        try {
            // Example: a componentType of "3" gives tab 2. "0", a number past the last FormType,
            // text that is not a number, or null (parseInt throws NumberFormatException) all fall
            // back to tab 0.
            int tab = Integer.parseInt(draft.componentType) - 1;
            return tab >= 0 && tab < AppUtils.FormType.values().length ? tab : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Called when the view is built and by the dialogs after a change. When there is no parent,
     * the row shows the "no submenu" text instead of a name.
     */
    public void onSelectionChanged() {
        componentName.setText(draft.componentName);
        if (draft.parentViewUid == null) {
            submenuName.setText(R.string.my_list_form_position_no_submenu);
        } else {
            submenuName.setText(draft.submenuName);
        }
    }
}
