/*
 * Shows one product's title above a list of its variants, with a buy button below. setData must be
 * called before the view is created, since onCreateView reads the product and buy listener
 * straight away. The rows come from a VariantAdapter built from the whole product. A buy tap goes
 * to the caller's listener, and the dialog does not dismiss itself.
 */
package com.valdaZa.goblockkingdomCAR.wdg.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.adapter.product.VariantAdapter;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

public class ProductVariantDialog extends DialogFragment {

    private static final String TAG = ProductVariantDialog.class.getSimpleName();

    private StringRequest request;
    private PrefsStore session;
    private MyListDraft product;
    private View.OnClickListener buyListener;

    private TextView titleView;
    private ListView variantList;
    private Button buyButton;

    /**
     * Stores all four references as given, with no null checks.
     */
    public void setData(StringRequest request, PrefsStore session, MyListDraft product, View.OnClickListener buyListener) {
        this.request = request;
        this.session = session;
        this.product = product;
        this.buyListener = buyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_product_variant, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        titleView = view.findViewById(R.id.title_view);
        variantList = view.findViewById(R.id.variant_list);
        buyButton = view.findViewById(R.id.buy_button);

        AppUtils.styleButton(getContext(), buyButton);

        titleView.setText(product.title);

        // The adapter gets the product object itself rather than a prepared list of variants.
        VariantAdapter adapter = new VariantAdapter(getContext(), R.layout.list_item_product_variant, product);
        variantList.setAdapter(adapter);
        buyButton.setOnClickListener(buyListener);

        return view;
    }

}
