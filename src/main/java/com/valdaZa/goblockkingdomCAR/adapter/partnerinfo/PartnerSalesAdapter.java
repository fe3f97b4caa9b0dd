/*
 * Binds each Order to a recycled row: its unique id, its title, its total with the default
 * locale's grouping, and its status. Rows have no click handling.
 */
package com.valdaZa.goblockkingdomCAR.adapter.partnerinfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.model.Order;
import com.valdaZa.goblockkingdomCAR.partnerinfo.PartnerSalesFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The partner's sales orders: number, title, total and status.
 */
public class PartnerSalesAdapter extends ArrayAdapter<Order> {

    private final int layoutId;

    public PartnerSalesAdapter(Activity activity, int layoutId, ArrayList<Order> orders, PartnerSalesFragment fragment) {
        super(activity, layoutId, orders);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list offers no row to reuse. Every text is rewritten on each
        // call, so a recycled row never shows an older order.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        // The total's grouping separator follows the device locale: 1500000 reads as 1,500,000 in
        // English and as 1.500.000 in Indonesian.
        Order order = getItem(position);
        ((TextView) convertView.findViewById(R.id.order_unique_id)).setText(order.orderUniqueId);
        ((TextView) convertView.findViewById(R.id.order_title)).setText(order.title);
        ((TextView) convertView.findViewById(R.id.order_total)).setText(
                NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total));
        ((TextView) convertView.findViewById(R.id.order_status)).setText(order.status);
        return convertView;
    }
}
