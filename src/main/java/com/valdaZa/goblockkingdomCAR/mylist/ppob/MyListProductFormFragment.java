/*
 * Edits one product entry of a user's list. The draft object comes from the host MyListActivity,
 * and this fragment fills the form from it, validates the input and posts the update with Volley.
 * After a successful save it uploads every chosen image in parallel and finishes the activity once
 * the last upload reports back. It also handles deletion behind a confirmation dialog. Picker
 * fragments for category, sub-category, province, city and district replace the container, and
 * onResume shows whatever they left in the draft. Variants are created in a separate activity,
 * after which only the variant list is fetched again and rebound.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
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
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.valdaZa.goblockkingdomCAR.adapter.ImageListAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.mylistproductvariant.VariantListAdapter;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.model.VariantParser;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BaseFormFragment} subclass.
 */
public class MyListProductFormFragment extends BaseFormFragment {

    /**
     * Tag for this fragment's own log lines; crop errors in onActivityResult log under
     * AppUtils.LOG_TAG instead.
     */
    private static final String LOG_TAG = MyListProductFormFragment.class.getSimpleName();

    /**
     * Root of the inflated layout; it also carries the FormViews holder as its view tag.
     */
    private View rootView;
    /**
     * Rebuilt on every onCreateView, so it always points at the current view tree. After the view
     * is destroyed and inflated again, a stale holder would write to detached views.
     */
    private FormViews views;
    /**
     * Created in setupListeners and again in reloadProduct. It supplies login state, the user
     * token and the premium icon flag, and it receives the draft's category and location on save.
     */
    private PrefsStore session;
    /**
     * The shared draft. It is set only when the host is a MyListActivity. Every request's
     * getParams reads from it, so values must be copied into it before a request is queued.
     */
    private MyListDraft product;
    /**
     * Created in populateForm. Setting it on the pager again, as refreshSelections and
     * onActivityResult do, makes the pager rebuild its pages from the draft's image URIs.
     */
    private ImageListAdapter imageAdapter;
    /**
     * Image slot that the next crop result fills, set through setImageIndex; onActivityResult
     * writes the cropped URI into imageUris at this index.
     */
    private int imageIndex;
    /**
     * Holds only the most recently created request. Each new upload overwrites it; onDestroy
     * cancels it and every upload by its tag.
     */
    private StringRequest request;
    /**
     * One non-cancelable dialog shared by all parallel uploads; whether it is showing decides how
     * dismissProgressIfDone behaves.
     */
    private ProgressDialog progressDialog;
    /**
     * True after onCreate and onDestroy. onCreateView fills the form from the draft only while it
     * is true, then clears it, so a view re-inflated on return from the back stack keeps its
     * restored field text.
     */
    private boolean needsReload = true;

    /**
     * Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for the save and
     * delete actions.
     */
    public MyListProductFormFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Disables the save item at once to block repeat taps. Every early exit falls through to the
     * re-enable at the end. Only the path that reaches updateProduct leaves the item disabled, and
     * the request callbacks then re-enable it on failure.
     */
    private void saveList(final MenuItem item) {
        item.setEnabled(false);
        if (validateForm()) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    String name = views.listName.getText().toString();
                    String description = views.listDescription.getText().toString();
                    boolean purchasable = views.listPurchasable.isChecked();
                    String priceStr = views.listPrice.getText().toString();
                    String weightStr = views.listWeight.getText().toString();
                    String quantityStr = views.listQuantity.getText().toString();
                    // An empty field becomes 0: price "" gives 0L, "15000" gives 15000L. Price and
                    // weight are checked as non-empty only when purchasable, and quantity is never
                    // checked, so an empty quantity saves as 0.
                    long price = priceStr.length() > 0 ? Long.parseLong(priceStr) : 0;
                    int weight = weightStr.length() > 0 ? Integer.parseInt(weightStr) : 0;
                    int quantity = quantityStr.length() > 0 ? Integer.parseInt(quantityStr) : 0;
                    // The view values are copied into the shared draft before the request is
                    // built, because updateProduct's getParams reads the draft rather than the
                    // views.
                    product.title = name;
                    product.content = description;
                    product.purchasable = purchasable;
                    product.price = price;
                    product.weight = weight;
                    product.quantity = quantity;
                    product.useVariant = views.listUseVariant.isChecked();
                    session.saveCategory(product);
                    session.saveLocation(product);
                    // Returning here skips the re-enable below; the item stays disabled until a
                    // failure callback enables it or the activity finishes.
                    updateProduct(item);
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

    /**
     * Uploads one image slot. The position indexes imageUris and imageUploading and is also sent
     * as the "position" parameter. Every outcome (success, server error flag, unparsable JSON,
     * network error) clears this slot's flag and calls dismissProgressIfDone. So the last upload
     * to report back closes the screen with RESULT_OK even if some uploads failed; a failure only
     * logs and re-enables the item.
     */
    private void uploadImage(final MenuItem item, final String listViewUid, final String listTitle, final int position) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        // Called once per upload but shows the shared dialog only the first time, so later uploads
        // do not stack dialogs.
        showProgress();
        // The field is overwritten by each upload, so with several images it ends up holding only
        // the last one queued.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A server-side error is only logged here, with no toast. The slot
                            // still counts as finished below.
                            if (jsonObject.getBoolean(AppUtils.KEY_ERROR)) {
                                String errorMessage = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, errorMessage));
                                item.setEnabled(true);
                            }
                            product.imageUploading[position] = false;
                            dismissProgressIfDone();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                            product.imageUploading[position] = false;
                            dismissProgressIfDone();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
                product.imageUploading[position] = false;
                dismissProgressIfDone();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from the stored URI's file path, e.g. ".../crop_1.jpg"
                // gives "jpg". The same string goes to encodeBitmap and is sent as image_type.
                Uri uri = Uri.fromFile(new File(product.imageUris[position].getPath()));
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                Bitmap bitmap = null;
                try {
                    // getParams runs when Volley builds the request body, not when the request
                    // object is created here, so decoding and resizing happen at send time from
                    // the URI then stored in the slot.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), product.imageUris[position]);
                    // Scales the bitmap to the max width and height from integer resources before
                    // encoding, which bounds the size of the posted string.
                    bitmap = AppUtils.resizeBitmap(
                            bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height)
                    );
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String image = AppUtils.encodeBitmap(bitmap, extension);
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("title", listTitle);
                params.put("view_uid", listViewUid);
                params.put("image", image);
                params.put("image_type", extension);
                params.put("position", String.valueOf(position));
                // Every request here also sends the token, the device's display language and the
                // app view uid from resources.
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        // All uploads share this one tag, which lets them be cancelled together by tag.
        AppController.getInstance().addShortRetryRequest(request, "save_my_list_image");
    }

    /**
     * Must run first in onCreateView, because it takes the draft from the host and creates the
     * session that populateForm, refreshSelections and the menu then use. It wires the picker
     * buttons, clears each field's error as it changes, links the purchasable box to
     * refreshFormState, and starts the variant activity from its button.
     */
    private void setupListeners() {
        // With any other host activity the draft keeps its earlier value.
        if (getActivity() instanceof MyListActivity) {
            product = ((MyListActivity) getActivity()).getList();
        }
        session = new PrefsStore(getActivity());
        views.listCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategoryPicker();
            }
        });
        views.listSubCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubCategoryPicker();
            }
        });
        views.listProvinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProvincePicker();
            }
        });
        views.listCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCityPicker();
            }
        });
        views.listDistrictButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDistrictPicker();
            }
        });
        // Recreated with each view. Not cancelable, so back cannot dismiss it while uploads are
        // pending.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        // Each watcher only clears its own field's error after an edit, so an error set by
        // validateForm disappears as soon as the user changes that field.
        views.listName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listNameLayout.setErrorEnabled(false);
            }
        });
        views.listDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listDescriptionLayout.setErrorEnabled(false);
            }
        });
        // The category and location fields are filled by refreshSelections rather than typed.
        // Their watchers clear the error when a picker's choice is written in.
        views.listCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listCategoryLayout.setErrorEnabled(false);
            }
        });
        views.listSubCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listSubCategoryLayout.setErrorEnabled(false);
            }
        });
        views.listProvince.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listProvinceLayout.setErrorEnabled(false);
            }
        });
        views.listCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listCityLayout.setErrorEnabled(false);
            }
        });
        views.listDistrict.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listDistrictLayout.setErrorEnabled(false);
            }
        });
        views.listPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listPriceLayout.setErrorEnabled(false);
            }
        });
        views.listWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listWeightLayout.setErrorEnabled(false);
            }
        });
        // populateForm's setChecked also fires this listener when the stored value differs from
        // the box, re-applying the enabled states.
        views.listPurchasable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshFormState();
            }
        });
        // Applied once now so the dependent fields match the box before any change.
        refreshFormState();
        // A click listener rather than a checked-change listener, so populateForm's setChecked
        // does not trigger toggleVariantFields; populateForm calls it directly instead.
        views.listUseVariant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVariantFields();
            }
        });
        views.listUseVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the draft's view uid and its stockType as the quantity-enabled extra. An
                // OK result comes back to onActivityResult, which reloads the variant list.
                Intent intent = new Intent(getContext(), MyListProductVariantCreateActivity.class);
                intent.putExtra(AppUtils.EXTRA_LIST_VIEW_UID, product.viewUid);
                intent.putExtra(AppUtils.EXTRA_QUANTITY_ENABLED, product.stockType);
                startActivityForResult(intent, AppUtils.REQUEST_CODE_VARIANT_CREATE);
            }
        });
        // Category, sub-category and location buttons share one style; the variant button gets the
        // theme background instead.
        AppUtils.styleButton(getContext(), views.listCategoryButton);
        AppUtils.styleButton(getContext(), views.listSubCategoryButton);
        AppUtils.applyThemeBackground(getContext(), views.listUseVariantButton);
        AppUtils.styleButton(getContext(), views.listProvinceButton);
        AppUtils.styleButton(getContext(), views.listCityButton);
        AppUtils.styleButton(getContext(), views.listDistrictButton);
        showVariants();
    }

    /**
     * Posts all draft fields. If the response has no error and a "list" object, the returned view
     * uid and title are used to upload each filled image slot. If there is no error and "list" is
     * null, the activity finishes at once. An error flag, unparsable JSON or a network error
     * re-enables the item so the user can retry.
     */
    private void updateProduct(final MenuItem item) {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_PRODUCT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s", "update_my_list_product", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (!jsonObject.getBoolean(AppUtils.KEY_ERROR)) {
                                if (!jsonObject.isNull("list")) {
                                    JSONObject listObject = jsonObject.getJSONObject("list");
                                    String listViewUid = listObject.getString("view_uid");
                                    String listTitle = listObject.getString("title");
                                    // A fresh flag array is made for each save. Volley delivers
                                    // responses on the main thread, where this loop also runs, so
                                    // no upload can clear its flag before the loop has set them
                                    // all.
                                    product.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];
                                    for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                        if (product.imageUris[i] != null) {
                                            product.imageUploading[i] = true;
                                            uploadImage(item, listViewUid, listTitle, i);
                                        } else {
                                            product.imageUploading[i] = false;
                                        }
                                    }
                                    // If no slot had an image, every flag is false and the dialog
                                    // was never shown, so this finishes the activity right away.
                                    // If uploads are pending, the dialog is showing and it returns
                                    // without finishing.
                                    dismissProgressIfDone();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMessage = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s", "update_my_list_product", AppUtils.LOG_ERROR, errorMessage));
                                // The server's message is shown as a toast, and the item is
                                // re-enabled so the user can correct and retry.
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "update_my_list_product", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", product.componentViewUid);
                params.put("view_uid", product.viewUid);
                params.put("title", product.title);
                params.put("content", product.content);
                // The server ids are looked up by the draft's indices in AppUtils.Category order;
                // validateForm has already rejected -1 for both. E.g. categoryIndex 2 and
                // subCategoryIndex 0 send the third category's id and its first sub-category's id.
                params.put("category_id", String.valueOf(AppUtils.Category.values()[product.categoryIndex].getId()));
                params.put("sub_category_id", String.valueOf(AppUtils.Category.values()[product.categoryIndex].getSubCategories()[product.subCategoryIndex].getId()));
                params.put("purchasable", product.purchasable ? "1" : "0");
                params.put("price", String.valueOf(product.price));
                params.put("weight", String.valueOf(product.weight));
                // Location goes out as the picker indices, not the stored names.
                params.put("province", String.valueOf(product.provinceIndex));
                params.put("city", String.valueOf(product.cityIndex));
                params.put("district", String.valueOf(product.districtIndex));
                params.put("quantity", String.valueOf(product.quantity));
                // These keys are added only when their flags are set. parent_view_uid also needs a
                // non-null value, so a set flag with a null parent sends only the flag.
                if (product.changeComponentViewUid) {
                    params.put("change_component_view_uid", "1");
                }
                if (product.changeParentViewUid) {
                    params.put("change_parent_view_uid", "1");
                    if (product.parentViewUid != null) {
                        params.put("parent_view_uid", product.parentViewUid);
                    }
                }
                params.put("use_variant", product.useVariant ? "1" : "0");
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addShortRetryRequest(request, "update_my_list_product");
    }

    /**
     * Runs on click, in populateForm and on resume. With variants on, the variant button and list
     * show and direct quantity entry is disabled.
     */
    private void toggleVariantFields() {
        if (views.listUseVariant.isChecked()) {
            views.listUseVariantButton.setVisibility(View.VISIBLE);
            views.listQuantityLayout.setEnabled(false);
            views.listUseVariantList.setVisibility(View.VISIBLE);
        } else {
            views.listUseVariantButton.setVisibility(View.GONE);
            // Without variants the quantity field follows the purchasable box, the same rule
            // refreshFormState applies.
            views.listQuantityLayout.setEnabled(views.listPurchasable.isChecked());
            views.listUseVariantList.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the connection and login before showing anything. The delete request is sent only on
     * "yes"; cancel closes the dialog with no effect. The item is disabled only once deleteList
     * runs.
     */
    private void confirmDelete(final MenuItem item) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteList(item);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).create();
                dialog.setOnShowListener(AppUtils.createDialogShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The purchasable box gates weight, the three location buttons, the variant controls and
     * quantity; variants on keeps quantity disabled regardless. Price stays enabled either way.
     * Errors on the gated fields are cleared because validateForm checks them only when
     * purchasable, so unchecking would otherwise leave stale errors showing.
     */
    private void refreshFormState() {
        boolean purchasable = views.listPurchasable.isChecked();
        if (views.listUseVariant.isChecked()) {
            views.listQuantityLayout.setEnabled(false);
        } else {
            views.listQuantityLayout.setEnabled(purchasable);
        }
        views.listWeight.setEnabled(purchasable);
        views.listProvinceButton.setEnabled(purchasable);
        views.listCityButton.setEnabled(purchasable);
        views.listDistrictButton.setEnabled(purchasable);
        views.listWeightLayout.setErrorEnabled(false);
        views.listProvinceLayout.setErrorEnabled(false);
        views.listCityLayout.setErrorEnabled(false);
        views.listDistrictLayout.setErrorEnabled(false);
        views.listUseVariant.setEnabled(purchasable);
        views.listUseVariantList.setEnabled(purchasable);
        views.listUseVariantButton.setEnabled(purchasable);
    }

    /**
     * Sends only the identifiers. Success finishes the activity with RESULT_OK, like a save; an
     * error flag, bad JSON or a network error re-enables the item.
     */
    private void deleteList(final MenuItem item) {
        item.setEnabled(false);
        request = new StringRequest(Request.Method.POST, AppUtils.URL_DELETE_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s", "delete_list", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (!jsonObject.getBoolean(AppUtils.KEY_ERROR)) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s", "delete_list", AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "delete_list", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", product.componentViewUid);
                params.put("view_uid", product.viewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addShortRetryRequest(request, "delete_list");
    }

    /**
     * Fills the typed fields from the draft; numbers are shown as text, so a zero price shows "0".
     * The image adapter gets the draft, this fragment as its callback, the current request field
     * and the session.
     */
    private void populateForm() {
        views.listName.setText(product.title);
        views.listDescription.setText(product.content);
        views.listQuantity.setText(String.valueOf(product.quantity));
        views.listPrice.setText(String.valueOf(product.price));
        views.listWeight.setText(String.valueOf(product.weight));
        views.listPurchasable.setChecked(product.purchasable);
        views.listUseVariant.setChecked(product.useVariant);
        imageAdapter = new ImageListAdapter(getContext(), product, this, request, session);
        views.imagePager.setAdapter(imageAdapter);
        // Quantity visibility and the variant section are applied after the boxes are set, so they
        // reflect the draft's values.
        updateQuantityVisibility();
        toggleVariantFields();
    }

    /**
     * Shows the picker-driven fields from the draft; an index of -1 means nothing is picked and
     * clears the text. Category names come from the enum, while location names come from the names
     * stored on the draft. Writing the text fires the watchers, which clears those fields' errors.
     */
    private void refreshSelections() {
        if (product.categoryIndex != -1) {
            views.listCategory.setText(AppUtils.Category.values()[product.categoryIndex].getName());
        } else {
            views.listCategory.setText(null);
        }
        if (product.subCategoryIndex != -1) {
            // Reads the sub-category through the category index, so a sub-category is shown only
            // together with its parent category.
            views.listSubCategory.setText(AppUtils.Category.values()[product.categoryIndex].getSubCategories()[product.subCategoryIndex].getName());
        } else {
            views.listSubCategory.setText(null);
        }
        if (product.provinceIndex != -1) {
            views.listProvince.setText(product.provinceName);
        } else {
            views.listProvince.setText(null);
        }
        if (product.cityIndex != -1) {
            views.listCity.setText(product.cityName);
        } else {
            views.listCity.setText(null);
        }
        if (product.districtIndex != -1) {
            views.listDistrict.setText(product.districtName);
        } else {
            views.listDistrict.setText(null);
        }
        // Setting the same adapter again rebuilds the image pages for a view that was just
        // inflated or an image that just changed.
        views.imagePager.setAdapter(imageAdapter);
    }

    /**
     * Used only after the variant activity returns OK. When offline it shows a toast and leaves
     * the list as it was.
     */
    private void reloadProduct() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            session = new PrefsStore(getActivity());
            fetchProduct();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for the entry and uses only its "list_product_variant" array, replacing the
     * draft's variants and rebinding the list. Every other part of the response is ignored.
     * Failures leave the form unchanged and are only logged, plus a toast when the server sets its
     * error flag.
     */
    private void fetchProduct() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_MY_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s", "view_my_list", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(AppUtils.KEY_ERROR)) {
                                String errorMessage = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s", "view_my_list", AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else if (!jsonObject.isNull("list")) {
                                JSONObject listObject = jsonObject.getJSONObject("list");
                                // getJSONArray throws when the key is missing; the catch below
                                // then keeps the previous variants.
                                product.variants = VariantParser.parse(listObject.getJSONArray("list_product_variant"));
                                showVariants();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, String.format("[%s][%s] %s", "view_my_list", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", product.componentViewUid);
                params.put("view_uid", product.viewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addShortRetryRequest(request, "view_my_list");
    }

    /**
     * With null variants the list keeps whatever adapter it already had. The new adapter gets the
     * draft and this fragment as well as the variant list.
     */
    private void showVariants() {
        if (product.variants != null) {
            VariantListAdapter listVariantAdapter = new VariantListAdapter(
                    getActivity(),
                    R.layout.list_my_list_product_variant,
                    product.variants,
                    product,
                    this
            );
            views.listUseVariantList.setAdapter(listVariantAdapter);
        }
    }

    /**
     * Hides the keyboard, then replaces the whole container with the picker and adds it to the
     * back stack. Back returns to this form, whose view is inflated again and refreshed in
     * onResume. The animation pairs cover entering, leaving, and both directions when popped.
     */
    private void openCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        CategoryFragment fragment = new CategoryFragment();
        transaction.setCustomAnimations(
                R.anim.my_list_animation_enter,
                R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back,
                R.anim.my_list_animation_enter_back
        );
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }


    private void openSubCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());
        // The chain is enforced: sub-category needs a category, city needs a province and district
        // needs a city. Otherwise only a toast is shown.
        if (product.categoryIndex != -1) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            SubCategoryFragment fragment = new SubCategoryFragment();
            transaction.setCustomAnimations(
                    R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back
            );
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_category, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The province picker has no precondition, as the top of the location chain.
     */
    private void openProvincePicker() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        ProvinceFragment fragment = new ProvinceFragment();
        transaction.setCustomAnimations(
                R.anim.my_list_animation_enter,
                R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back,
                R.anim.my_list_animation_enter_back
        );
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    private void openCityPicker() {
        AppUtils.hideKeyboard(getActivity());
        if (product.provinceIndex != -1) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            CityFragment fragment = new CityFragment();
            transaction.setCustomAnimations(
                    R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back
            );
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_province, Toast.LENGTH_SHORT).show();
        }
    }

    private void openDistrictPicker() {
        AppUtils.hideKeyboard(getActivity());
        if (product.cityIndex != -1) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            DistrictFragment fragment = new DistrictFragment();
            transaction.setCustomAnimations(
                    R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back
            );
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_city, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Quantity is shown only when stockType is 1; any other value hides it. A hidden quantity
     * field still holds the draft's value, and saveList sends it.
     */
    private void updateQuantityVisibility() {
        if (product.stockType == 1) {
            views.listQuantityLayout.setVisibility(View.VISIBLE);
        } else {
            views.listQuantityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once.
     * requiredMessage takes the field label, and tooShortMessage takes the label and the minimum.
     * E.g. a minimum of 5 and the name "abc" gives the too-short message. Images and quantity are
     * not checked here.
     */
    private boolean validateForm() {
        String requiredMessage = getString(R.string.form_error_empty);
        String tooShortMessage = getString(R.string.form_error_min_length);
        boolean formIsValid = true;

        // Validate name
        String listName = getString(R.string.my_list_form_product_name);
        int minLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // length() counts every character, spaces included, so whitespace-only input passes both
        // checks.
        if (views.listName.length() == 0) {
            views.listNameLayout.setError(String.format(requiredMessage, listName));
            formIsValid = false;
        } else if (views.listName.length() < minLength) {
            views.listNameLayout.setError(String.format(tooShortMessage, listName, minLength));
            formIsValid = false;
        }

        // Validate description
        String listDescription = getString(R.string.my_list_form_product_description);
        minLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (views.listDescription.length() == 0) {
            views.listDescriptionLayout.setError(String.format(requiredMessage, listDescription));
            formIsValid = false;
        } else if (views.listDescription.length() < minLength) {
            views.listDescriptionLayout.setError(String.format(tooShortMessage, listDescription, minLength));
            formIsValid = false;
        }

        // Validate category
        String listCategory = getString(R.string.my_list_form_product_category);
        // Picker fields are judged by the draft's index, not by the text shown in the field.
        if (product.categoryIndex == -1) {
            views.listCategoryLayout.setError(String.format(requiredMessage, listCategory));
            formIsValid = false;
        }

        // Validate sub category
        String listSubCategory = getString(R.string.my_list_form_product_sub_category);
        if (product.subCategoryIndex == -1) {
            views.listSubCategoryLayout.setError(String.format(requiredMessage, listSubCategory));
            formIsValid = false;
        }

        // Validate purchasable field
        boolean isPurchasable = views.listPurchasable.isChecked();
        // Price, weight and location are required only for purchasable entries, matching the
        // fields refreshFormState enables.
        if (isPurchasable) {
            // Validate price
            String listPrice = getString(R.string.my_list_form_product_price);
            if (views.listPrice.length() == 0) {
                views.listPriceLayout.setError(String.format(requiredMessage, listPrice));
                formIsValid = false;
            }

            // Validate weight
            String listWeight = getString(R.string.my_list_form_product_weight);
            if (views.listWeight.length() == 0) {
                views.listWeightLayout.setError(String.format(requiredMessage, listWeight));
                formIsValid = false;
            }

            // Validate province
            String listProvince = getString(R.string.my_list_form_product_province);
            // A location needs both a picked index and a stored name; either one alone fails.
            if (product.provinceIndex == -1 || product.provinceName == null) {
                views.listProvinceLayout.setError(String.format(requiredMessage, listProvince));
                formIsValid = false;
            }

            // Validate city
            String listCity = getString(R.string.my_list_form_product_city);
            if (product.cityIndex == -1 || product.cityName == null) {
                views.listCityLayout.setError(String.format(requiredMessage, listCity));
                formIsValid = false;
            }

            // Validate district
            String listDistrict = getString(R.string.my_list_form_product_district);
            if (product.districtIndex == -1 || product.districtName == null) {
                views.listDistrictLayout.setError(String.format(requiredMessage, listDistrict));
                formIsValid = false;
            }
        }

        return formIsValid;
    }

    /**
     * When the dialog is showing, it returns while any slot's flag is still true. When the dialog
     * is not showing, it skips the check and finishes at once. E.g. with three images the first
     * two replies return early, and the third finds every flag false, dismisses the dialog and
     * finishes with RESULT_OK.
     */
    private void dismissProgressIfDone() {
        if (progressDialog.isShowing()) {
            // Wait until every pending image upload has finished
            boolean allDone = true;
            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                if (product.imageUploading[i]) {
                    allDone = false;
                }
            }
            if (!allDone) {
                return;
            }
        }
        progressDialog.dismiss();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Guards against a second show() when several uploads start in a row.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Records the image slot that the next crop result fills.
     */
    @Override
    public void setImageIndex(int position) {
        imageIndex = position;
    }

    /**
     * A successful crop stores the URI in the recorded slot and rebuilds the pager. A crop error
     * is only logged. Any other result code, such as cancel, changes nothing. Variant create and
     * edit codes both reload the variants, but only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                product.imageUris[imageIndex] = cropResult.getUri();
                views.imagePager.setAdapter(imageAdapter);
                // Only slot 0 hides the image error, so that message relates to the first image
                // alone.
                if (imageIndex == 0) {
                    views.imageError.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = cropResult.getError();
                Log.e(AppUtils.LOG_TAG, error.getMessage());
                return;
            }
        } else if (requestCode == AppUtils.REQUEST_CODE_VARIANT_CREATE || requestCode == AppUtils.REQUEST_CODE_VARIANT_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                reloadProduct();
            }
        }
    }

    /**
     * A new instance starts with needsReload set, so its first view is filled from the draft.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsReload = true;
    }

    /**
     * Reads the session, so setupListeners must already have created it. Both menu resources must
     * define the check and delete ids that onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (session.isPremiumIconEnabled()) {
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    /**
     * Order matters: inflate, build the holder, run setupListeners to get the draft and session,
     * then fill from the draft only on the first view of this instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_product, container, false);
        views = new FormViews(rootView);
        rootView.setTag(views);
        setupListeners();
        if (needsReload) {
            needsReload = false;
            populateForm();
            refreshSelections();
            // refreshSelections and updateQuantityVisibility run again in onResume; the calls here
            // cover the first fill.
            updateQuantityVisibility();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelled when the screen is destroyed, not when it stops, so a save or upload that
        // finishes while the user is away still closes the screen. BaseFormFragment cancels
        // every image upload, not only the request the field holds last.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
        // Set after super so a later onCreateView of this instance fills from the draft again.
        needsReload = true;
    }

    /**
     * Both actions hide the keyboard before acting. The result comes from super, so the item is
     * not reported as consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            AppUtils.hideKeyboard(getActivity());
            saveList(item);
        } else if (item.getItemId() == R.id.delete) {
            AppUtils.hideKeyboard(getActivity());
            confirmDelete(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up whatever the draft holds on return from a picker fragment, and re-applies the
        // quantity and variant fields to a view that was inflated again.
        refreshSelections();
        updateQuantityVisibility();
        toggleVariantFields();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as {x, y} under "SCROLL_POSITION" and read back in onViewStateRestored.
        int[] position = {views.scrollView.getScrollX(), views.scrollView.getScrollY()};
        outState.putIntArray("SCROLL_POSITION", position);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray("SCROLL_POSITION");
            if (position != null) {
                // Posted so the scroll runs after layout; scrolling before the content is measured
                // would have no room to move.
                views.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        views.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    /**
     * View holder that does one lookup per inflation. Each cast must match the layout's view type,
     * or the constructor throws ClassCastException. The fields are final, so a new layout needs a
     * new holder.
     */
    public static class FormViews {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageError;
        public final TextInputEditText listName;
        public final TextInputLayout listNameLayout;
        public final Button listCategoryButton;
        public final TextInputEditText listCategory;
        public final TextInputLayout listCategoryLayout;
        public final Button listSubCategoryButton;
        public final TextInputEditText listSubCategory;
        public final TextInputLayout listSubCategoryLayout;
        public final TextInputEditText listDescription;
        public final TextInputLayout listDescriptionLayout;
        public final CheckBox listPurchasable;
        public final TextInputEditText listQuantity;
        public final TextInputLayout listQuantityLayout;
        public final TextInputEditText listPrice;
        public final TextInputLayout listPriceLayout;
        public final TextInputEditText listWeight;
        public final TextInputLayout listWeightLayout;
        public final Button listProvinceButton;
        public final TextInputEditText listProvince;
        public final TextInputLayout listProvinceLayout;
        public final Button listCityButton;
        public final TextInputEditText listCity;
        public final TextInputLayout listCityLayout;
        public final Button listDistrictButton;
        public final TextInputEditText listDistrict;
        public final TextInputLayout listDistrictLayout;
        public final CheckBox listUseVariant;
        public final Button listUseVariantButton;
        public final ListView listUseVariantList;

        public FormViews(View rootView) {
            scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
            imagePager = (ViewPager) rootView.findViewById(R.id.image_pager);
            imageError = (TextView) rootView.findViewById(R.id.image_error);
            listName = (TextInputEditText) rootView.findViewById(R.id.list_name);
            listNameLayout = (TextInputLayout) rootView.findViewById(R.id.list_name_layout);
            listCategoryButton = (Button) rootView.findViewById(R.id.list_category_button);
            listCategory = (TextInputEditText) rootView.findViewById(R.id.list_category);
            listCategoryLayout = (TextInputLayout) rootView.findViewById(R.id.list_category_layout);
            listSubCategoryButton = (Button) rootView.findViewById(R.id.list_sub_category_button);
            listSubCategory = (TextInputEditText) rootView.findViewById(R.id.list_sub_category);
            listSubCategoryLayout = (TextInputLayout) rootView.findViewById(R.id.list_sub_category_layout);
            listDescription = (TextInputEditText) rootView.findViewById(R.id.list_description);
            listDescriptionLayout = (TextInputLayout) rootView.findViewById(R.id.list_description_layout);
            listPurchasable = (CheckBox) rootView.findViewById(R.id.list_purchasable);
            listQuantity = (TextInputEditText) rootView.findViewById(R.id.list_quantity);
            listQuantityLayout = (TextInputLayout) rootView.findViewById(R.id.list_quantity_layout);
            listPrice = (TextInputEditText) rootView.findViewById(R.id.list_price);
            listPriceLayout = (TextInputLayout) rootView.findViewById(R.id.list_price_layout);
            listWeight = (TextInputEditText) rootView.findViewById(R.id.list_weight);
            listWeightLayout = (TextInputLayout) rootView.findViewById(R.id.list_weight_layout);
            listProvinceButton = (Button) rootView.findViewById(R.id.list_province_button);
            listProvince = (TextInputEditText) rootView.findViewById(R.id.list_province);
            listProvinceLayout = (TextInputLayout) rootView.findViewById(R.id.list_province_layout);
            listCityButton = (Button) rootView.findViewById(R.id.list_city_button);
            listCity = (TextInputEditText) rootView.findViewById(R.id.list_city);
            listCityLayout = (TextInputLayout) rootView.findViewById(R.id.list_city_layout);
            listDistrictButton = (Button) rootView.findViewById(R.id.list_district_button);
            listDistrict = (TextInputEditText) rootView.findViewById(R.id.list_district);
            listDistrictLayout = (TextInputLayout) rootView.findViewById(R.id.list_district_layout);
            listUseVariant = (CheckBox) rootView.findViewById(R.id.list_use_variant);
            listUseVariantButton = (Button) rootView.findViewById(R.id.list_use_variant_button);
            listUseVariantList = (ListView) rootView.findViewById(R.id.list_use_variant_list);
        }
    }
}
