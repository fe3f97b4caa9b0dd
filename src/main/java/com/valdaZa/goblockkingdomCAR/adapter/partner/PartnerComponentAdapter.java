/*
 * Lists the partner's components by name. A tap starts MyListCreateActivity with the component's
 * uid and type, launched from the PartnerProductFragment so that its result reaches that fragment
 * under REQUEST_SELECT_COMPONENT.
 */
package com.valdaZa.goblockkingdomCAR.adapter.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.Product;
import com.valdaZa.goblockkingdomCAR.partnerinfo.PartnerProductFragment;

import java.util.ArrayList;

/**
 * The partner's components; a pick opens the list editor for a new list in that component.
 */
public class PartnerComponentAdapter extends ArrayAdapter<Product> {

    private final int layoutId;
    private final PartnerProductFragment callback;

    public PartnerComponentAdapter(Context context, int layoutId, ArrayList<Product> components, PartnerProductFragment callback) {
        super(context, layoutId, components);
        this.layoutId = layoutId;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is given; the name and the listener are set on
            // every bind either way.
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        final Product component = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(component.name);
        // The listener is replaced on every bind, so a recycled row opens the component at its
        // current position and not the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyListCreateActivity.class);
                intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID, component.viewUid);
                intent.putExtra(AppUtils.EXTRA_COMPONENT_TYPE, component.type);
                callback.startActivityForResult(intent, AppUtils.REQUEST_SELECT_COMPONENT);
            }
        });
        return convertView;
    }
}
