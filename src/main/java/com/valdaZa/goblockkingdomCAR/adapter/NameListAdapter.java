/*
 * Lists products by name, one row per Product, in any layout that holds a TextView with the id
 * name. NameHolder is also used by ItemListAdapter to fill rows of drafts.
 */
package com.valdaZa.goblockkingdomCAR.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.model.Product;

import java.util.ArrayList;

public class NameListAdapter extends ArrayAdapter<Product> {
    private static final String TAG = NameListAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    private ArrayList<Product> items;

    public NameListAdapter(Context context, int layoutId, ArrayList<Product> items) {
        // The superclass gets no data; getCount() and getView() read the caller's list instead.
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Product item = items.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        // The holder is looked up again on every call, even for a recycled view that already
        // carries one as its tag.
        NameHolder holder = new NameHolder(convertView);
        convertView.setTag(holder);

        holder.nameView.setText(item.name);

        return convertView;
    }

    /**
     * Caches the row's name TextView; it is public so other adapters can use the same row layout.
     */
    public static class NameHolder {
        public final TextView nameView;

        public NameHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.name);
        }
    }
}
