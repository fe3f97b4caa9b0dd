/*
 * Edits one product variant of a list and posts it to a server with Volley, or deletes the variant
 * after a confirmation dialog. onCreateView builds a FormViews holder, reads the launching
 * activity's intent extras into fields, and fills the inputs once per fragment instance. The check
 * and delete menu items lead to saveVariant and confirmDelete, which check network and login
 * before posting. Both posts are stored in the request field so onDestroy can cancel the latest
 * one. A successful answer sets RESULT_OK and finishes the host activity, while any failure
 * re-enables the menu item that started it.
 */
package com.valdaZa.goblockkingdomCAR.mylist.variant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for updating or deleting a product variant of a list.
 */
public class ProductVariantFormFragment extends Fragment {

    private static final String TAG = ProductVariantFormFragment.class.getSimpleName();
    /**
     * Variant id from the intent; when null, populateFields leaves the inputs empty and the update
     * request omits the view_uid key.
     */
    private String viewUid;
    private String variantName;
    private int price;
    private int quantity;
    private FormViews views;
    private PrefsStore userSession;
    /**
     * Latest save or delete request; each send overwrites it, so only the newest one can be
     * cancelled.
     */
    private StringRequest request;
    /**
     * Reset to true in onCreate and cleared after the first populateFields, so a view rebuilt
     * later on the same instance keeps what the user typed instead of reloading the extras.
     */
    private boolean needsPopulate = true;
    private String listViewUid;
    private View rootView;

    public ProductVariantFormFragment() {
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        needsPopulate = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_product_variant_form, container, false);
        // The holder needs the activity as well as the inflated view, because the toolbar title
        // lives in the activity's layout.
        views = new FormViews(rootView, getActivity());
        rootView.setTag(views);

        // Must run after views exists, since it sets the quantity visibility and attaches
        // watchers, and before populateFields, which reads the extras it stores; it also creates
        // userSession, which both menu actions need.
        readIntentExtras();

        if (needsPopulate) {
            needsPopulate = false;

            populateFields();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies the check and delete ids handled in onOptionsItemSelected.
        inflater.inflate(R.menu.check_del, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.check) {
            AppUtils.hideKeyboard(getActivity());

            saveVariant(item);
        } else if (itemId == R.id.delete) {
            AppUtils.hideKeyboard(getActivity());

            confirmDelete(item);
        }

        // The super result is returned even for handled ids, so the selection is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void saveVariant(final MenuItem item) {
        // Disabled at once so repeated taps cannot queue several saves; every path that does not
        // send a request reaches the re-enable at the end.
        item.setEnabled(false);

        boolean formValid = validateInputs();

        if(formValid) {
            if(AppUtils.isNetworkAvailable(getActivity())) {
                if (userSession.isLoggedIn()) {
                    String name = views.nameField.getText().toString();
                    String price = views.priceField.getText().toString();
                    // The quantity text is sent even when its layout is GONE; for an existing
                    // variant without a quantity extra the field holds "0", and for a new variant
                    // it is an empty string.
                    String quantity = views.quantityField.getText().toString();

                    // The item stays disabled until the request finishes
                    sendUpdateRequest(item, name, price, quantity);
                    return;
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }

        item.setEnabled(true);
    }

    private void sendUpdateRequest(final MenuItem item,
                                    final String name,
                                    final String price,
                                    final String quantity) {

        // Volley posts the map from getParams as a form body and runs these listeners on the main
        // thread.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_MY_LIST_PRODUCT_VARIANT_UPDATE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, String.format("[%s][%s] %s", "my_list_product_variant_update", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonRes = new JSONObject(response);

                            // getBoolean throws JSONException when the key is absent or not
                            // boolean, which lands in the catch below and re-enables the item.
                            if (!jsonRes.getBoolean(AppUtils.KEY_ERROR)) {
                                // The caller learns through RESULT_OK that the list changed; the
                                // activity then closes, so nothing else in this fragment runs.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String jsonMsg = jsonRes.getString(AppUtils.KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "my_list_product_variant_update", AppUtils.LOG_ERROR, jsonMsg));
                                Toast.makeText(getContext(), jsonMsg, Toast.LENGTH_LONG).show();

                                item.setEnabled(true);
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();

                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "my_list_product_variant_update", AppUtils.LOG_ERROR, error.getMessage()));

                // Network failures only log the message; no toast is shown, and the item just
                // becomes tappable again.
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley prepares the body, so the token and language are read at send
                // time, while name, price and quantity were captured when saveVariant ran.
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, userSession.getUserToken());
                // getDisplayLanguage gives the language name in the device's own locale, for
                // example "English" for an English locale or "Deutsch" for a German one.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("list_view_uid", listViewUid);
                // No variant uid (a new variant): the key is left out and the server adds one.
                if (viewUid != null) params.put("view_uid", viewUid);
                params.put("name", name);
                params.put("price", price);
                params.put("quantity", quantity);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Queued under the tag my_list_product_variant_update, the same label used in this
        // request's log lines.
        AppController.getInstance().addShortRetryRequest(request, "my_list_product_variant_update");
    }

    private void confirmDelete(final MenuItem item) {
        // Unlike saveVariant, no input validation runs before a delete, since only ids are sent.
        if(AppUtils.isNetworkAvailable(getActivity())) {
            if (userSession.isLoggedIn()) {
                // The item is disabled only on "yes", so cancelling the dialog leaves it usable.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_product_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_product_variant_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button triggers the request; the negative
                                // button has a null listener, so it just dismisses the dialog.
                                sendDeleteRequest(item);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();

                // The show listener is attached before show() so it runs on the dialog's first
                // display.
                alertDialog.setOnShowListener(AppUtils.createDialogShowListener(getContext(), alertDialog));
                alertDialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
        }
    }

    private void sendDeleteRequest(final MenuItem item) {
        // Disabled only here, after the user confirms, so the dialog itself never locks the item.
        item.setEnabled(false);
        request = new StringRequest(Request.Method.POST, AppUtils.URL_MY_LIST_PRODUCT_VARIANT_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, String.format("[%s][%s] %s", "my_list_product_variant_delete", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonRes = new JSONObject(response);

                            // Same contract as the update response: a false error flag closes the
                            // screen with RESULT_OK, and a true one shows the server's message.
                            if (!jsonRes.getBoolean(AppUtils.KEY_ERROR)) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String jsonMsg = jsonRes.getString(AppUtils.KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "my_list_product_variant_delete", AppUtils.LOG_ERROR, jsonMsg));
                                Toast.makeText(getContext(), jsonMsg, Toast.LENGTH_LONG).show();

                                item.setEnabled(true);
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();

                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "my_list_product_variant_delete", AppUtils.LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, userSession.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("list_view_uid", listViewUid);
                // Unlike the update, the variant id is put into the map unconditionally.
                params.put("view_uid", viewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "my_list_product_variant_delete");
    }

    @Override
    public void onDestroy() {
        // Only the most recent request is held, so only that one is cancelled; its callbacks use
        // getActivity(). Cancelled at destroy, not at stop, so a save or delete that answers while
        // the user is away still closes the screen or enables its item again.
        if (request != null)
            request.cancel();

        super.onDestroy();
    }

    private void readIntentExtras() {
        // Extras come from the host activity's intent, not from fragment arguments, so this
        // fragment relies on an activity launched with them.
        Intent intent = getActivity().getIntent();
        listViewUid = intent.getStringExtra(AppUtils.EXTRA_LIST_VIEW_UID);
        viewUid = intent.getStringExtra(AppUtils.EXTRA_VIEW_UID);
        variantName = intent.getStringExtra(AppUtils.EXTRA_VARIANT_NAME);
        // A variant's row passes all three; a new variant passes none and its fields stay empty.
        price = intent.getIntExtra(AppUtils.EXTRA_PRICE, -1);
        quantity = intent.getIntExtra(AppUtils.EXTRA_QUANTITY, 0);

        // The quantity field is only shown when the flag is 1
        int quantityEnabled = intent.getIntExtra(AppUtils.EXTRA_QUANTITY_ENABLED, 0);
        if(quantityEnabled == 1) {
            views.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the layout from the form entirely, but its field is still read and sent
            // by saveVariant.
            views.quantityLayout.setVisibility(View.GONE);
        }

        // Created on each view creation; saveVariant and confirmDelete check its login state, and
        // both getParams read its token.
        userSession = new PrefsStore(getActivity());

        views.nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the error that validateInputs set as soon as the user edits the field, so
                // the message does not linger after a fix.
                views.nameLayout.setErrorEnabled(false);
            }
        });

        views.priceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.priceLayout.setErrorEnabled(false);
            }
        });
    }

    private void populateFields() {
        // The title is set before the early return, so a new variant also shows the update title.
        views.toolbarTitle.setText(getString(R.string.my_list_product_variant_update_title));
        // A new variant (no variant uid) opens with empty fields; an existing one fills from its extras.
        if (viewUid == null) return;
        views.nameField.setText(String.valueOf(variantName));
        views.priceField.setText(String.valueOf(price));
        views.quantityField.setText(String.valueOf(quantity));
    }

    // Checks that the name and price fields are not empty
    private boolean validateInputs() {
        boolean isValid = true;
        String template = getString(R.string.form_error_empty);

        // Name must not be empty
        String name = getString(R.string.my_list_product_variant_name);
        // length counts characters, so a name made only of spaces passes this check.
        if(views.nameField.length() == 0) {
            views.nameLayout.setError(String.format(template, name));
            // There is no early return, so the name and price errors can both show in one pass.
            isValid = false;
        }

        // Price must not be empty
        String price = getString(R.string.my_list_product_variant_price_button_description);
        if(views.priceField.length() == 0) {
            // The field label fills the template's placeholder, giving a message that names the
            // empty field.
            views.priceLayout.setError(String.format(template, price));
            isValid = false;
        }

        return isValid;
    }

    /**
     * Holds each form view, looked up once, so the methods reach them without repeated
     * findViewById calls; the fragment also stores it as the root view's tag.
     */
    public static class FormViews {
        public final TextView toolbarTitle;
        public final TextInputEditText nameField;
        public final TextInputEditText priceField;
        public final TextInputEditText quantityField;
        public final TextInputLayout nameLayout;
        public final TextInputLayout priceLayout;
        public final TextInputLayout quantityLayout;

        public FormViews(View view, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            nameField = (TextInputEditText) view.findViewById(R.id.button_name);
            nameLayout  = (TextInputLayout) view.findViewById(R.id.button_name_layout);
            priceField  = (TextInputEditText) view.findViewById(R.id.button_price);
            priceLayout  = (TextInputLayout) view.findViewById(R.id.button_price_layout);
            quantityField  = (TextInputEditText) view.findViewById(R.id.button_quantity);
            quantityLayout  = (TextInputLayout) view.findViewById(R.id.button_quantity_layout);
        }
    }
}
