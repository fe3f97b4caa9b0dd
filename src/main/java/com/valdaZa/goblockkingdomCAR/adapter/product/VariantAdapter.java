/*
 * Shows the variants of one MyListDraft, one row per ProductVariant with its name and its price
 * formatted for the locale. The rows come straight from the draft's variants list.
 */
package com.valdaZa.goblockkingdomCAR.adapter.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.model.ProductVariant;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * One row per variant of the product: its name and price.
 */
public class VariantAdapter extends ArrayAdapter<ProductVariant> {

    private int layoutId;

    public VariantAdapter(Context context, int layoutId, MyListDraft product) {
        // The adapter is handed product.variants itself. Edits must go into that same list for
        // notifyDataSetChanged to show them; if the field is given a new list, the adapter stays
        // on the old one.
        super(context, layoutId, product.variants);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductVariant variant = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        // A new holder looks up both TextViews on every call and is stored as the row's tag.
        VariantHolder holder = new VariantHolder(convertView);
        convertView.setTag(holder);

        holder.nameView.setText(variant.name);
        holder.priceView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(variant.price));

        return convertView;
    }

    public static class VariantHolder {
        public final TextView nameView;
        public final TextView priceView;

        public VariantHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.variant_name);
            this.priceView = (TextView) view.findViewById(R.id.variant_price);
        }
    }
}
