/*
 * Lists drafts by their title, one row per MyListDraft. It reuses NameListAdapter's row holder, so
 * the layout passed in must contain a TextView with the id name.
 */
package com.valdaZa.goblockkingdomCAR.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

import java.util.ArrayList;

public class ItemListAdapter extends ArrayAdapter<MyListDraft> {
    private static final String TAG = ItemListAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    private ArrayList<MyListDraft> items;

    public ItemListAdapter(Context context, int layoutId, ArrayList<MyListDraft> items) {
        // The base ArrayAdapter is given no items. The row count and row data come only from the
        // items list held here, which is the caller's list, so changes to it appear after a
        // notifyDataSetChanged().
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
        MyListDraft item = items.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        // A new holder is built on each call, so the tag is written here but never read back.
        NameListAdapter.NameHolder holder = new NameListAdapter.NameHolder(convertView);
        convertView.setTag(holder);

        holder.nameView.setText(item.title);

        return convertView;
    }
}
