/*
 * Shows the order number taken from the host activity's intent and sets the host toolbar's title.
 * It switches to the driver title when the intent's driver flag is 1.
 */
package com.valdaZa.goblockkingdomCAR.fragment.ord;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

/**
 * The body of ordetact: the order it is opened for.
 */
public class OrderListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        String orderViewUid = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_VIEW_UID);
        ((TextView) view.findViewById(R.id.order_view_uid)).setText(getString(R.string.order_number, orderViewUid));
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(R.string.order_title);
        // Runs after the default title is set so that the driver title replaces it. An absent flag
        // reads as 0 and keeps the order title.
        if (getActivity().getIntent().getIntExtra(AppUtils.EXTRA_DRIVER_FLAG, 0) == 1) ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(R.string.driver_order_title);
        return view;
    }
}
