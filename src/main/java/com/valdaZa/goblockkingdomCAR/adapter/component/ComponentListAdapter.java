/*
 * Binds each MyListDraft to a row inflated from the layout id the caller gives, which is how the
 * grid and detail subclasses change the look without code of their own. On every bind the row's
 * views are looked up through ComponentHolder, the title and the optional content are set, and the
 * first image is loaded with Glide using the app's shared request options.
 */
package com.valdaZa.goblockkingdomCAR.adapter.component;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

import java.util.ArrayList;

/**
 * Shows a place's child lists in the plain list style: each row holds the child's title, its
 * first image and, where the row layout has a content view, its content. The other styles'
 * adapters differ only in their row layout.
 */
public class ComponentListAdapter extends ArrayAdapter<MyListDraft> {

    private Activity activity;
    private int layoutId;

    public ComponentListAdapter(Activity activity, int layoutId, ArrayList<MyListDraft> items) {
        super(activity, layoutId, items);
        this.activity = activity;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyListDraft item = getItem(position);

        // A recycled row is reused as it is; every field is set again below, so values left from
        // its last item are overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        }

        ComponentHolder holder = new ComponentHolder(convertView);
        convertView.setTag(holder);

        holder.title.setText(item.title);
        // Row layouts without an R.id.content view skip the content text.
        if (holder.content != null) {
            holder.content.setText(item.content);
        }
        // Stored paths are relative to IMAGE_BASE_URL; a child without a first image gets the
        // placeholder.
        Glide.with(activity)
                .load(item.imageUrls[0] == null ? null : AppUtils.IMAGE_BASE_URL + item.imageUrls[0])
                .apply(AppUtils.imageRequestOptions())
                .into(holder.image);

        return convertView;
    }

    /**
     * Finds one row's image, title and content views by id.
     */
    public static class ComponentHolder {
        public final ImageView image;
        public final TextView title;
        /** Null in the row layouts that show no content. */
        public final TextView content;

        public ComponentHolder(View view) {
            this.image = (ImageView) view.findViewById(R.id.image);
            this.title = (TextView) view.findViewById(R.id.title);
            this.content = (TextView) view.findViewById(R.id.content);
        }
    }
}
