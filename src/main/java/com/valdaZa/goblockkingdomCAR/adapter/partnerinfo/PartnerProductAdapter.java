/*
 * Fills one row per MyListDraft with its title, its price formatted for the device locale and its
 * first image. Tapping the whole row opens MyListUpdateActivity for that list's component and view
 * uids. The request is started through the PartnerProductFragment passed in, so the result comes
 * back to that fragment under REQUEST_EDIT_PRODUCT, not to the host activity.
 */
package com.valdaZa.goblockkingdomCAR.adapter.partnerinfo;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.partnerinfo.PartnerProductFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The partner's products; a tap opens the list editor on the product.
 */
public class PartnerProductAdapter extends ArrayAdapter<MyListDraft> {

    private final int layoutId;
    /**
     * Used only to start the editor, so that onActivityResult reaches this fragment and not the
     * host activity.
     */
    private final PartnerProductFragment fragment;

    public PartnerProductAdapter(Activity activity, int layoutId, ArrayList<MyListDraft> products, PartnerProductFragment fragment) {
        super(activity, layoutId, products);
        this.layoutId = layoutId;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and a new view is inflated only when there is none to reuse. Every
        // field below is therefore set on each call, overwriting whatever the previous item left
        // in the row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        final MyListDraft product = getItem(position);

        ((TextView) convertView.findViewById(R.id.product_title)).setText(product.title);
        ((TextView) convertView.findViewById(R.id.product_price)).setText(
                NumberFormat.getNumberInstance(Locale.getDefault()).format(product.price));
        ImageView image = (ImageView) convertView.findViewById(R.id.product_image);
        // Only the first image slot is shown. An empty slot gets the add-picture drawable, so a
        // recycled row does not keep the previous product's picture.
        if (product.imageUrls[0] != null) {
            Glide.with(getContext()).load(AppUtils.IMAGE_BASE_URL + product.imageUrls[0])
                    .apply(AppUtils.imageRequestOptions()).into(image);
        } else {
            image.setImageResource(R.drawable.ic_add_pic);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyListUpdateActivity.class);
                intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID, product.componentViewUid);
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, product.viewUid);
                fragment.startActivityForResult(intent, AppUtils.REQUEST_EDIT_PRODUCT);
            }
        });
        return convertView;
    }
}
