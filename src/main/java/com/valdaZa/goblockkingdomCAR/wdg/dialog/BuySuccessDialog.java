/*
 * Shows a confirmation with no title and two styled buttons, continue and cart, each wired to a
 * listener the caller supplies. setListeners must run before the view is created, because
 * onCreateView attaches whatever the fields hold at that moment. The dialog does not dismiss
 * itself on either tap.
 */
package com.valdaZa.goblockkingdomCAR.wdg.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

public class BuySuccessDialog extends DialogFragment {

    private static final String TAG = BuySuccessDialog.class.getSimpleName();

    private View.OnClickListener continueListener;
    private View.OnClickListener cartListener;

    /**
     * Both listeners are only stored; calling this after the view is built does not change the
     * buttons.
     */
    public void setListeners(View.OnClickListener continueListener, View.OnClickListener cartListener) {
        this.continueListener = continueListener;
        this.cartListener = cartListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_buy_success, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button continueButton = view.findViewById(R.id.dialog_continue);
        Button cartButton = view.findViewById(R.id.dialog_cart);
        AppUtils.styleButton(getContext(), continueButton);
        AppUtils.styleButton(getContext(), cartButton);

        // A null listener leaves that button with no action.
        continueButton.setOnClickListener(continueListener);
        cartButton.setOnClickListener(cartListener);

        return view;
    }

}
