/*
 * Lists the partner's products page by page from a POST endpoint, and separately loads the
 * components needed before a product can be added. onCreateView runs setupViews, which resets
 * paging to page 0 of 1 and wires the buttons, then starts both the component and the product
 * request. The product reply appends items to the products list and updates currentPage and
 * numPages. updateLoadMore then keeps the reload button shown while pages remain, so each tap
 * fetches more. After a component is chosen or a product is edited successfully, onActivityResult
 * clears the list and paging and loads from the start; scrollPosition carries the list position
 * across view recreation.
 */
package com.valdaZa.goblockkingdomCAR.partnerinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.adapter.partnerinfo.PartnerProductAdapter;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.model.Product;
import com.valdaZa.goblockkingdomCAR.wdg.dialog.SelectPartnerComponentDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerProductFragment extends Fragment {
    private static final String TAG = PartnerProductFragment.class.getSimpleName();

    private PartnerProductViews views;
    private PrefsStore loginHelper;

    private ArrayList<MyListDraft> products;
    private ArrayList<Product> components;
    /**
     * First visible list row, saved in onSaveInstanceState and re-applied after the list adapter
     * is replaced.
     */
    private int scrollPosition;

    /**
     * Paging state that the product request sends and its reply overwrites; 0 and 1 mean nothing
     * fetched yet with at least one page expected.
     */
    private int currentPage, numPages;
    private StringRequest productRequest, componentRequest;

    private SelectPartnerComponentDialog componentDialog;

    private View rootView;

    public PartnerProductFragment() {
    }

    public static PartnerProductFragment newInstance() {
        return new PartnerProductFragment();
    }

    private void setupViews() {
        currentPage = 0;
        numPages = 1;
        this.loginHelper = new PrefsStore(getActivity());
        products = new ArrayList<>();
        components = new ArrayList<>();

        AppUtils.applyThemeBackground(getContext(), views.reloadButton);

        // This first listener only warns a logged-out user; fetchComponents replaces it with one
        // that opens the component dialog.
        views.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loginHelper.isLoggedIn()) {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        AppUtils.applyThemeFab(getContext(), views.addButton);

        if (loginHelper.isPremiumIconEnabled()) {
            views.addButton.setImageResource(R.drawable.plus_black);
        }
        // Hidden until a component reply arrives, whichever icon was chosen above.
        views.addButton.setVisibility(View.GONE);

        views.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProducts();
            }
        });
    }

    private void loadProducts() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // A new PrefsStore is made so the login check and the token that getParams sends
            // reflect the state at the moment of loading.
            loginHelper = new PrefsStore(getActivity());

            if (loginHelper.isLoggedIn()) {
                fetchProducts();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchProducts() {
        // Hidden while loading; the error branches and showProducts make it visible again, and a
        // null "product" hides it in favour of the empty text.
        views.productList.setVisibility(View.INVISIBLE);
        showLoading();

        productRequest = new StringRequest(Request.Method.POST, AppUtils.URL_PARTNER_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_partner_product", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        String error_msg = jObj.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_partner_product", AppUtils.LOG_ERROR, error_msg));
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                        views.productList.setVisibility(View.VISIBLE);
                    } else {
                        if (!jObj.isNull("product")) {
                            // fromJsonArray adds to the existing list. Pages therefore
                            // accumulate, and a reload from scratch needs a fresh list first.
                            products = MyListDraft.fromJsonArray(jObj.getJSONObject("product").getJSONArray("item"), products);
                            views.emptyView.setVisibility(View.GONE);
                            views.productList.setVisibility(View.VISIBLE);

                            showProducts();
                        } else {
                            views.emptyView.setVisibility(View.VISIBLE);
                            views.productList.setVisibility(View.GONE);
                        }
                    }

                    // These reads go straight to "product", so a reply where it is null or absent
                    // throws here; the catch swallows it and currentPage and numPages keep their
                    // old values.
                    if (!jObj.getJSONObject("product").isNull("currentPage")) {
                        currentPage = jObj.getJSONObject("product").getInt("currentPage");
                    }
                    if (!jObj.getJSONObject("product").isNull("numPage")) {
                        numPages = jObj.getJSONObject("product").getInt("numPage");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed after the try so it also runs when parsing fails, hiding the loading view
                // and setting the reload button.
                updateLoadMore();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_partner_product", AppUtils.LOG_ERROR, error.getMessage()));
                views.productList.setVisibility(View.VISIBLE);
                updateLoadMore();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, loginHelper.getUserToken());
                // getDisplayLanguage sends the language's display name in the default locale, for
                // example "English", not an ISO code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                // Read when Volley builds the body, so it carries currentPage as left by the last
                // reply or by a reset.
                params.put("currentPage", String.valueOf(currentPage));

                return params;
            }
        };

        // Queued through the app-wide controller under this tag; onDestroyView cancels the request
        // kept in productRequest.
        AppController.getInstance().addShortRetryRequest(productRequest, "view_partner_product");
    }

    private void loadComponents() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loginHelper = new PrefsStore(getActivity());

            if (loginHelper.isLoggedIn()) {
                fetchComponents();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchComponents() {
        views.productList.setVisibility(View.INVISIBLE);
        showLoading();

        componentRequest = new StringRequest(Request.Method.POST, AppUtils.URL_PARTNER_COMPONENT_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_partner_component_product", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        String error_msg = jObj.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_partner_component_product", AppUtils.LOG_ERROR, error_msg));
                        Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!jObj.isNull("component")) {
                            // The component list is replaced, not appended, on each successful
                            // reply.
                            components = Product.fromJsonArray(jObj.getJSONArray("component"));
                            // Adding a product is only offered once components are known
                            views.addButton.setVisibility(View.VISIBLE);
                            // Replaces the login-warning listener from setupViews; each tap builds
                            // a new dialog over the current components and keeps it in
                            // componentDialog so onActivityResult can dismiss it.
                            views.addButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    componentDialog = new SelectPartnerComponentDialog();
                                    componentDialog.setData(PartnerProductFragment.this, components);
                                    componentDialog.show(getActivity().getSupportFragmentManager(), "select_component");
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed component request leaves the add button hidden and its listener
                // unchanged.
                Log.e(TAG, String.format("[%s][%s] %s", "view_partner_component_product", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, loginHelper.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(componentRequest, "view_partner_component_product");
    }

    private void showProducts() {
        // A null or empty list shows the empty text instead.
        if (products != null && products.size() > 0) {
            views.productList.setVisibility(View.VISIBLE);
            views.emptyView.setVisibility(View.GONE);
            // A new adapter over the whole accumulated list is set on every call, which puts the
            // list back at its top; the saved position is re-applied below.
            views.productList.setAdapter(new PartnerProductAdapter(getActivity(), R.layout.list_partner_info_product, products, this));

            if (scrollPosition != 0) {
                // Posted so the selection runs after the list has laid out the new adapter's rows;
                // a position of 0 needs no call because the list already starts there.
                views.productList.post(new Runnable() {
                    @Override
                    public void run() {
                        views.productList.setSelection(scrollPosition);
                    }
                });
            }

            views.productList.setVisibility(View.VISIBLE);
        } else {
            views.productList.setVisibility(View.GONE);
            views.emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        views.reloadButton.setVisibility(View.INVISIBLE);
        views.loadingView.setVisibility(View.VISIBLE);
    }

    // The reload button stays visible while more pages are left
    private void updateLoadMore() {
        // Example: currentPage 1 with numPages 3 leaves the button visible for another fetch;
        // currentPage 3 with numPages 3 hides it.
        if (currentPage < numPages) {
            views.reloadButton.setVisibility(View.VISIBLE);
        } else {
            views.reloadButton.setVisibility(View.INVISIBLE);
        }
        views.loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A component choice reloads whatever the result code, while an edit reloads only on
        // RESULT_OK.
        if (requestCode == AppUtils.REQUEST_SELECT_COMPONENT) {
            // Dismisses only a dialog still on screen and not already being removed, so a dialog
            // that closed itself is not dismissed a second time.
            if (componentDialog != null && componentDialog.getDialog() != null && componentDialog.getDialog().isShowing() && !componentDialog.isRemoving()) {
                componentDialog.dismiss();
            }
            // Reload from the first page
            currentPage = 0;
            numPages = 1;
            // Without a new list, page 0 would be added after the items already shown.
            products = new ArrayList<>();

            loadProducts();
        } else if (requestCode == AppUtils.REQUEST_EDIT_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                currentPage = 0;
                numPages = 1;
                products = new ArrayList<>();

                loadProducts();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_info_product, container, false);

        views = new PartnerProductViews(rootView, getActivity());
        rootView.setTag(views);

        setupViews();

        // Read before the requests start so the first showProducts can restore the position.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }

        // Both requests go out together and their replies can arrive in either order; each one
        // hides the list and shows the loading view when it starts.
        loadComponents();
        loadProducts();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also copied to the field so a later showProducts in this same instance restores the
        // position without needing a bundle.
        outState.putInt("SCROLL_POSITION", views.productList.getFirstVisiblePosition());
        scrollPosition = views.productList.getFirstVisiblePosition();
    }

    @Override
    public void onDestroyView() {
        // Cancelled so a late response does not update views after the fragment's views are gone.
        if (productRequest != null) {
            productRequest.cancel();
        }
        if (componentRequest != null) {
            componentRequest.cancel();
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

    public static class PartnerProductViews {
        public final TextView title;
        public final ListView productList;
        public final TextView emptyView;
        public final RelativeLayout loadingView;
        public final Button reloadButton;
        public final FloatingActionButton addButton;

        public PartnerProductViews(View rootView, Activity activity) {
            // The title is found on the activity because the toolbar belongs to it.
            title = (TextView) activity.findViewById(R.id.toolbar_title);
            productList = (ListView) rootView.findViewById(R.id.product_list);
            emptyView = (TextView) rootView.findViewById(R.id.no_product);
            reloadButton = (Button) rootView.findViewById(R.id.partner_info_product_reload_button);
            loadingView = (RelativeLayout) rootView.findViewById(R.id.partner_info_product_reload_loading);
            addButton = (FloatingActionButton) rootView.findViewById(R.id.add_product);
        }
    }
}
