/*
 * Puts the sell order's number, read from the host activity's intent extra, into the layout's
 * subject line and sets the host toolbar's title to the sell-order title.
 */
package com.valdaZa.goblockkingdomCAR.fragment.ordersell;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

/**
 * The body of OrderSellDetailActivity: the sell order it is opened for.
 */
public class OrderSellDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_subject, container, false);
        String orderViewUid = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_VIEW_UID);
        ((TextView) view.findViewById(R.id.subject)).setText(getString(R.string.sell_order_number, orderViewUid));
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(R.string.sell_order_title);
        return view;
    }
}
