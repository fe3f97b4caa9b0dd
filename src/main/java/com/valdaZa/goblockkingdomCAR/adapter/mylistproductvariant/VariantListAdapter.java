/*
 * Shows each ProductVariant's name, price and quantity, and on a tap opens
 * MyListProductVariantCreateActivity filled in with that variant and its product. The activity is
 * started from the MyListProductFormFragment rather than from the activity, so its result comes
 * back with REQUEST_CODE_VARIANT_EDIT to the fragment. The product is kept to supply the list uid
 * and the stock type that go with every variant.
 */
package com.valdaZa.goblockkingdomCAR.adapter.mylistproductvariant;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.model.ProductVariant;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.MyListProductFormFragment;

import java.util.ArrayList;

/**
 * One row per variant of the product. A tap opens the variant screen through the fragment, so its
 * result comes back to the fragment's onActivityResult.
 */
public class VariantListAdapter extends ArrayAdapter<ProductVariant> {

    private int layoutId;
    /**
     * The same list given to the ArrayAdapter constructor; getView reads its rows from it by
     * position.
     */
    private ArrayList<ProductVariant> variants;
    private MyListDraft product;
    private MyListProductFormFragment fragment;

    public VariantListAdapter(Activity activity, int layoutId, ArrayList<ProductVariant> variants,
                              MyListDraft product, MyListProductFormFragment fragment) {
        super(activity, layoutId, variants);
        this.layoutId = layoutId;
        this.variants = variants;
        this.product = product;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ProductVariant variant = variants.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }

        // The click listener is set on every bind, so a recycled row always opens the variant it
        // now shows.
        VariantHolder holder = new VariantHolder(convertView);
        convertView.setTag(holder);

        holder.nameView.setText(variant.name);
        // Price and quantity are shown as raw numbers, with no currency or grouping.
        holder.priceView.setText(String.valueOf(variant.price));
        holder.quantityView.setText(String.valueOf(variant.quantity));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MyListProductVariantCreateActivity.class);
                // The list uid together with the variant's own uid tells the form which variant of
                // which product it edits.
                intent.putExtra(AppUtils.EXTRA_LIST_VIEW_UID, product.viewUid);
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, variant.viewUid);
                intent.putExtra(AppUtils.EXTRA_VARIANT_NAME, variant.name);
                intent.putExtra(AppUtils.EXTRA_PRICE, variant.price);
                intent.putExtra(AppUtils.EXTRA_QUANTITY, variant.quantity);
                // The form gets the product's stockType under EXTRA_QUANTITY_ENABLED, not a value
                // taken from the variant.
                intent.putExtra(AppUtils.EXTRA_QUANTITY_ENABLED, product.stockType);
                fragment.startActivityForResult(intent, AppUtils.REQUEST_CODE_VARIANT_EDIT);
            }
        });

        return convertView;
    }

    public static class VariantHolder {
        public final TextView nameView;
        public final TextView priceView;
        public final TextView quantityView;

        public VariantHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.name);
            this.priceView = (TextView) view.findViewById(R.id.price);
            this.quantityView = (TextView) view.findViewById(R.id.quantity);
        }
    }
}
