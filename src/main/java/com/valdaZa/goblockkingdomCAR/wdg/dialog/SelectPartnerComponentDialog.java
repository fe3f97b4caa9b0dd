/*
 * Lists a partner's components that the caller hands in, without any network request. setData must
 * run before the view is created. The list and the PartnerProductFragment go straight to a
 * PartnerComponentAdapter, so any tap handling lives in that adapter and fragment, not in this
 * dialog.
 */
package com.valdaZa.goblockkingdomCAR.wdg.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.adapter.partner.PartnerComponentAdapter;
import com.valdaZa.goblockkingdomCAR.partnerinfo.PartnerProductFragment;
import com.valdaZa.goblockkingdomCAR.model.Product;

import java.util.ArrayList;

public class SelectPartnerComponentDialog extends DialogFragment {

    private static final String TAG = SelectPartnerComponentDialog.class.getSimpleName();

    private ArrayList<Product> components;
    private ListView listView;
    /**
     * Typed as the concrete fragment, so only a PartnerProductFragment can act as the callback.
     */
    private PartnerProductFragment callback;

    public void setData(PartnerProductFragment callback, ArrayList<Product> components) {
        this.callback = callback;
        this.components = components;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_partner_component, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        listView = (ListView) view.findViewById(R.id.component_list);

        // Each row is laid out with list_partner_select_component, and the adapter gets the
        // callback so the rows can reach the fragment.
        PartnerComponentAdapter adapter = new PartnerComponentAdapter(getContext(), R.layout.list_partner_select_component, components, callback);
        listView.setAdapter(adapter);

        return view;
    }

}
