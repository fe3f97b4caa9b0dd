/*
 * Shows the partner's sales orders and total balance, both taken from one POST reply. onCreateView
 * runs setupViews, restores the saved scroll position and calls loadBalance, which sends the sales
 * request when the network is up and the user is logged in. A successful reply with orders fills
 * the list and the balance text; a reply whose "order" is null shows the empty text. Tapping the
 * balance opens AccountBalanceAct, and returning from it calls loadBalance again, so orders and
 * balance are fetched anew.
 */
package com.valdaZa.goblockkingdomCAR.partnerinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.act.AccountBalanceAct;
import com.valdaZa.goblockkingdomCAR.adapter.partnerinfo.PartnerSalesAdapter;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerSalesFragment extends Fragment {
    private static final String TAG = PartnerSalesFragment.class.getSimpleName();

    private PartnerSalesViews views;
    private PrefsStore loginHelper;

    /**
     * Replaced as a whole by each reply with orders; showOrders builds its adapter from it.
     */
    private ArrayList<Order> orders;
    private int scrollPosition;
    private StringRequest salesRequest;

    private View rootView;

    public PartnerSalesFragment() {
    }

    public static PartnerSalesFragment newInstance() {
        return new PartnerSalesFragment();
    }

    private void setupViews() {
        this.loginHelper = new PrefsStore(getActivity());
        views.totalBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AccountBalanceAct.class);

                // onActivityResult reloads the sales for REQUEST_ACCOUNT_BALANCE, since a
                // withdrawal there changes the balance.
                startActivityForResult(intent, AppUtils.REQUEST_ACCOUNT_BALANCE);
            }
        });

        // Only the balance text takes the theme colour in this fragment.
        AppUtils.applyThemeText(getContext(), views.totalBalance);
    }

    private void loadBalance() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // A fresh PrefsStore so the login check and the token sent by getParams reflect the
            // state at call time, for example after returning from AccountBalanceAct.
            loginHelper = new PrefsStore(getActivity());

            // A logged-out user gets no request and no message, and the list stays as it was.
            if (loginHelper.isLoggedIn()) {
                fetchSales();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchSales() {
        // The list stays invisible unless a response with orders reaches showOrders. Error
        // replies and failed requests leave it hidden; a null "order" shows the empty text.
        views.orderList.setVisibility(View.INVISIBLE);

        salesRequest = new StringRequest(Request.Method.POST, AppUtils.URL_ACCOUNT_SALES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_account_sales", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        String error_msg = jObj.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_account_sales", AppUtils.LOG_ERROR, error_msg));
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // The balance text is updated only together with the orders; a reply with
                        // a null "order" leaves the previous balance showing.
                        if (!jObj.isNull("order")) {
                            orders = Order.listFromJson(jObj.getJSONArray("order"));
                            // A missing "balance", "currency" or "total_balance" throws after
                            // orders is already replaced; the catch then skips showOrders, so the
                            // list stays hidden.
                            JSONObject balance = jObj.getJSONObject("balance");
                            String currency = balance.getString("currency");
                            int totalBalance = balance.getInt("total_balance");
                            // The currency string comes first, then the amount with the default
                            // locale's grouping; for example "USD" and 1234567 give "USD
                            // 1,234,567" under an English locale.
                            views.totalBalance.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(totalBalance)));
                            showOrders();
                        } else {
                            views.orderList.setVisibility(View.GONE);
                            views.emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged; the user sees no message for a failed request.
                Log.e(TAG, String.format("[%s][%s] %s", "view_account_sales", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, loginHelper.getUserToken());
                // The language goes out as its display name in the default locale rather than as a
                // code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(salesRequest, "view_account_sales");
    }

    private void showOrders() {
        if (orders != null && orders.size() > 0) {
            views.orderList.setVisibility(View.VISIBLE);
            views.emptyView.setVisibility(View.GONE);
            // A new adapter over the current orders is set on every call, which returns the list
            // to its top before the saved position is re-applied.
            views.orderList.setAdapter(new PartnerSalesAdapter(getActivity(), R.layout.list_partner_info_sales, orders, this));

            if (scrollPosition != 0) {
                // Posted so the selection runs after the list has laid out its rows; position 0 is
                // skipped because the list already starts there.
                views.orderList.post(new Runnable() {
                    @Override
                    public void run() {
                        views.orderList.setSelection(scrollPosition);
                    }
                });
            }

            views.orderList.setVisibility(View.VISIBLE);
        } else {
            views.orderList.setVisibility(View.GONE);
            views.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads whatever the result code, so the balance is refreshed even when the user simply
        // backs out.
        if (requestCode == AppUtils.REQUEST_ACCOUNT_BALANCE) {
            loadBalance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_info_sales, container, false);

        views = new PartnerSalesViews(rootView, getActivity());
        rootView.setTag(views);

        setupViews();

        if (savedInstanceState != null) {
            // Read before loadBalance so the first showOrders can restore the position.
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }

        loadBalance();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skips saving when the view holder or its list was never built, since views is only set
        // in onCreateView.
        if (outState != null && views != null && views.orderList != null) {
            outState.putInt("SCROLL_POSITION", views.orderList.getFirstVisiblePosition());
            // Kept in the field too, so a reload in this same instance returns to the row without
            // needing a bundle.
            scrollPosition = views.orderList.getFirstVisiblePosition();
        }
    }

    @Override
    public void onDestroyView() {
        if (salesRequest != null) {
            // Cancelled so a late response does not touch views after the fragment's views are gone.
            salesRequest.cancel();
        }

        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Repeats the read done in onCreateView from the same bundle.
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }
    }

    public static class PartnerSalesViews {
        public final TextView title;
        public final ListView orderList;
        public final TextView emptyView;
        public final TextView totalBalance;

        public PartnerSalesViews(View rootView, Activity activity) {
            // Looked up on the activity because the toolbar title belongs to it, not to this
            // fragment's layout.
            title = (TextView) activity.findViewById(R.id.toolbar_title);
            orderList = (ListView) rootView.findViewById(R.id.order_list);
            emptyView = (TextView) rootView.findViewById(R.id.no_order);
            totalBalance = (TextView) rootView.findViewById(R.id.total_balance);
        }
    }
}
