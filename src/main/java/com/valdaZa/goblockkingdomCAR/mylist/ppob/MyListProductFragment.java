/*
 * Shows and submits a form for one product entry of a list, working on a draft (MyListDraft) taken
 * from the hosting MyListActivity, so values survive while picker fragments replace this one in
 * the same container. Opening the view loads the saved category and location into the draft, fills
 * the fields from it, and asks the server whether a quantity field applies. Submitting validates
 * the fields, copies them into the draft, and posts the product. A successful reply then starts
 * one upload request per filled image slot and closes the activity with RESULT_OK once no slot is
 * still marked as uploading. setupListeners must run before anything that reads formState,
 * authHelper, adapter or progressDialog, and onCreateView calls it first for that reason.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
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
import com.valdaZa.goblockkingdomCAR.adapter.ImageListAdapter;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The image adapter gets this fragment as a collaborator; setImageIndex records which image slot
 * the next crop result fills.
 */
public class MyListProductFragment extends BaseFormFragment {
    /**
     * Used as the log tag for the server request and response lines below.
     */
    private static final String logTag = MyListProductFragment.class.getSimpleName();

    /**
     * Root of the inflated layout; rebuilt each time onCreateView runs.
     */
    private View view;
    /**
     * Holder of every widget lookup for the current view, also stored as the view's tag.
     */
    private Views views;
    /**
     * Created in setupListeners; reads and writes the saved category, location, login state and
     * token.
     */
    private PrefsStore authHelper;
    private ImageListAdapter adapter;

    /**
     * True after onCreate and onDestroy; onCreateView does the one-time loading only while it is
     * true. A view rebuilt on return from a picker therefore skips the reload.
     */
    private boolean firstLoad = true;
    /**
     * Slot in formState.imageUris that onActivityResult writes; it must be below
     * MyListDraft.IMAGE_COUNT or the array store throws.
     */
    private int pendingImageIndex;
    /**
     * Non-cancelable dialog; finishIfAllUploaded uses its showing state to tell whether any upload
     * was started.
     */
    private ProgressDialog progressDialog;
    /**
     * The shared draft; getParams and the validation read from it, not from the widgets.
     */
    private MyListDraft formState;
    /**
     * Holds only the most recently created request; each new create, upload or info request
     * overwrites it.
     */
    private StringRequest request;

    public MyListProductFragment() {
        // Set in the constructor so the options menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here as well as in onDestroy, so a fragment instance reused after destruction
        // loads its data again.
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder must exist before setupListeners, which wires every listener through it.
        this.view = inflater.inflate(R.layout.fragment_my_list_product, container, false);
        this.views = new Views(view);
        view.setTag(views);
        // Also fetches the draft and PrefsStore, which the first-load branch below uses right
        // away.
        setupListeners();
        if (firstLoad) {
            firstLoad = false;
            // Loads category and location into the draft before restoreFormFields shows them;
            // submitForm later writes them back through saveCategory and saveLocation.
            authHelper.loadCategory(formState);
            authHelper.loadLocation(formState);
            restoreFormFields();
            loadListInfo();
        } else updateQuantityVisibility();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The premium icon setting picks between two menu resources; both are expected to contain
        // R.id.check.
        inflater.inflate(authHelper.isPremiumIconEnabled() ? R.menu.chk_black : R.menu.chk ,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the check item submits; submitForm disables that item for the time the submission
        // is in flight.
        if (item.getItemId() == R.id.check) {
            AppUtils.hideKeyboard(getActivity());
            submitForm(item);
        }
        // Every item, including the check item, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelled when the screen is destroyed, not when it stops, so a save or upload that
        // finishes while the user is away still closes the screen. BaseFormFragment cancels
        // every image upload, not only the request the field holds last.
        if (request != null) request.cancel();
        super.onDestroy();
        // Marks the next onCreateView as a first load again.
        firstLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so choices made in a picker fragment show up in their text fields
        // when the user comes back, and the variant fields match the restored checkbox.
        restoreFormFields();
        // The checkbox state may have been restored by the framework without a click, so the
        // variant widgets are synced here.
        updateVariantVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both scroll offsets; onViewStateRestored reads the same key and posts a scroll
        // back to them.
        outState.putIntArray("SCROLL_POSITION",
                new int[]{views.scrollView.getScrollX(), views.scrollView.getScrollY()});
    }

    @Override
    public void setImageIndex(int index) {
        // Remembers the target slot until the crop activity returns its result.
        pendingImageIndex = index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only crop results are handled here; other request codes have already gone to the
        // superclass.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stores the cropped image in the remembered slot, then sets the adapter again so
                // the pager redraws with the new image.
                formState.imageUris[pendingImageIndex] = result.getUri();
                views.imagePager.setAdapter(adapter);
                // Slot 0 is the required image in validateForm, so filling it hides the error text
                // that check shows.
                if (pendingImageIndex == 0)
                    views.imageError.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop failures are only logged; the slot keeps its previous value.
                Exception error = result.getError();
                Log.e(AppUtils.LOG_TAG, error.getMessage());
            }
        }
    }

    private void setupListeners() {
        // When the host is a MyListActivity, the draft comes from it, so choices made on picker
        // screens in the same activity show up here.
        if (getActivity() instanceof MyListActivity) formState = ((MyListActivity) getActivity()).getList();
        // A new PrefsStore is built on every view creation, before onCreateView uses it for
        // loading.
        authHelper = new PrefsStore(getActivity());

        views.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCategoryPicker();
            }
        });

        views.subCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSubCategoryPicker();
            }
        });

        views.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProvincePicker();
            }
        });

        views.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCityPicker();
            }
        });

        views.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDistrictPicker();
            }
        });

        // Not cancelable, so the user can't dismiss it and make finishIfAllUploaded skip its
        // pending-slot check.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        // The adapter shares the draft, this fragment and the PrefsStore with the form.
        adapter = new ImageListAdapter(getContext(), formState, this, request, authHelper);
        views.imagePager.setAdapter(adapter);

        // Each field's watcher clears its own error as soon as the text changes, so messages set
        // by validateForm go away once the user edits the field.
        views.nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.nameLayout.setErrorEnabled(false);
            }
        });

        views.descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.descriptionLayout.setErrorEnabled(false);
            }
        });

        // setText in restoreFormFields also fires this watcher, so filling the field from a picker
        // choice clears its error too.
        views.categoryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.categoryLayout.setErrorEnabled(false);
            }
        });

        views.subCategoryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.subCategoryLayout.setErrorEnabled(false);
            }
        });

        views.provinceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.provinceLayout.setErrorEnabled(false);
            }
        });

        views.cityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.cityLayout.setErrorEnabled(false);
            }
        });

        views.districtField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.districtLayout.setErrorEnabled(false);
            }
        });

        views.priceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.priceLayout.setErrorEnabled(false);
            }
        });

        views.weightField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.weightLayout.setErrorEnabled(false);
            }
        });

        // Toggling purchasable changes which fields are editable and which errors still apply.
        views.purchasableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updateFieldStates();
            }
        });

        // Applied once at setup so the enabled states match the checkbox, including a checkbox
        // state the framework restored.
        updateFieldStates();

        // The variant widgets follow user clicks on the checkbox; onResume covers the state
        // restored without a click.
        views.useVariantBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateVariantVisibility();
            }
        });

        // The button only shows a message; it starts no action.
        views.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), R.string.my_list_form_product_use_variant_button_error, Toast.LENGTH_SHORT).show();
            }
        });

        // The picker buttons share one style; the variant button only gets the theme background.
        AppUtils.styleButton(getContext(), views.categoryButton);
        AppUtils.styleButton(getContext(), views.subCategoryButton);
        AppUtils.applyThemeBackground(getContext(), views.useVariantButton);
        AppUtils.styleButton(getContext(), views.provinceButton);
        AppUtils.styleButton(getContext(), views.cityButton);
        AppUtils.styleButton(getContext(), views.districtButton);
    }

    private void submitForm(final MenuItem item) {
        // Disabled first so repeated taps can't start a second submission; each path that doesn't
        // reach createProduct falls through to the line that enables it again.
        item.setEnabled(false);
        // Validation comes first so that every field error is shown even when the device is
        // offline or logged out.
        if (validateForm()) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (authHelper.isLoggedIn()) {
                    String title = views.nameField.getText().toString();
                    String content = views.descriptionField.getText().toString();
                    boolean purchasable = views.purchasableBox.isChecked();
                    String price = views.priceField.getText().toString();
                    String weight = views.weightField.getText().toString();
                    String quantity = views.quantityField.getText().toString();
                    // Empty text becomes 0, for example "" gives price 0 and "12500" gives 12500.
                    // Text that isn't a whole number within the type's range makes parseLong or
                    // parseInt throw NumberFormatException, which this method doesn't catch.
                    long priceValue = price.length() > 0 ? Long.parseLong(price) : 0;
                    int weightValue = weight.length() > 0 ? Integer.parseInt(weight) : 0;
                    // Quantity is read even when its field is hidden or disabled; an empty field
                    // sends 0.
                    int quantityValue = quantity.length() > 0 ? Integer.parseInt(quantity) : 0;

                    // The draft must hold these values before createProduct runs, because its
                    // getParams reads them from formState, not from the widgets.
                    formState.title = title;
                    formState.content = content;
                    formState.purchasable = purchasable;
                    formState.price = priceValue;
                    formState.weight = weightValue;
                    formState.quantity = quantityValue;
                    // The checkbox is read even when purchasable is off, so the draft can hold
                    // true while the checkbox is disabled.
                    formState.useVariant = views.useVariantBox.isChecked();
                    authHelper.saveCategory(formState);
                    // The category and the location are saved before the network call, so both are
                    // kept even if the request later fails.
                    authHelper.saveLocation(formState);

                    // The menu item stays disabled until the request completes
                    createProduct(item);
                    return;
                }
                else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            } else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        item.setEnabled(true);
    }

    private void createProduct(final MenuItem item) {
        // Posts the draft as a new product. A reply with a "list" object starts the image uploads.
        // A reply without one closes the screen at once. An error reply or unparsable JSON enables
        // the check item again.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_CREATE_MY_LIST_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "create_my_list_product", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                        if (!jsonResponse.isNull("list")) {
                            JSONObject jsonList = jsonResponse.getJSONObject("list");
                            String listViewUid = jsonList.getString("view_uid");
                            String listTitle = jsonList.getString("title");
                            // A fresh flag array per submission. Volley delivers responses on the
                            // main thread, so no upload callback can clear a flag before this loop
                            // has marked every filled slot.
                            formState.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];
                            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                if (formState.imageUris[i] != null) {
                                    formState.imageUploading[i] = true;
                                    uploadImage(item, listViewUid, listTitle, i);
                                } else formState.imageUploading[i] = false;
                            }
                            // With uploads started the dialog is showing and this returns early.
                            // For example, with images in slots 0 and 1, the first upload reply
                            // clears one flag and the second reply finds none left and closes the
                            // screen. With no image set the dialog is hidden, so it finishes at
                            // once.
                            finishIfAllUploaded();
                        } else {
                            // A success reply without a "list" object uploads no images and closes
                            // the screen straight away.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // The server's message is shown as given and the item is enabled again for
                        // a retry.
                        String message = jsonResponse.getString(AppUtils.KEY_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "create_my_list_product", AppUtils.LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A malformed reply only logs the exception and enables the item again; the
                    // draft keeps the values already copied into it.
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "create_my_list_product", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Language is sent as the display name of the default locale, not as a language
                // code.
                params.put(AppUtils.KEY_TOKEN, authHelper.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formState.componentViewUid);
                params.put("title", formState.title);
                params.put("content", formState.content);
                // The index chooses an entry of AppUtils.Category; validateForm keeps both
                // category and sub-category indexes from being -1 before this runs.
                params.put("category_id", String.valueOf(AppUtils.Category.values()[formState.categoryIndex].getId()));
                params.put("sub_category_id", String.valueOf(AppUtils.Category.values()[formState.categoryIndex].getSubCategories()[formState.subCategoryIndex].getId()));
                // Booleans go to the server as "1" or "0".
                params.put("purchasable", formState.purchasable ? "1" : "0");
                params.put("price", String.valueOf(formState.price));
                params.put("weight", String.valueOf(formState.weight));
                // Location is sent as the stored indexes, which stay -1 when nothing was picked;
                // that is only rejected by validateForm when purchasable is checked.
                params.put("province", String.valueOf(formState.provinceIndex));
                params.put("city", String.valueOf(formState.cityIndex));
                params.put("district", String.valueOf(formState.districtIndex));
                params.put("quantity", String.valueOf(formState.quantity));
                params.put("use_variant", formState.useVariant ? "1" : "0");
                // parent_view_uid is only sent when the draft has one.
                if (formState.parentViewUid != null) params.put("parent_view_uid", formState.parentViewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addShortRetryRequest(request, "create_my_list_product");
    }

    private void uploadImage(final MenuItem item, final String listViewUid, final String listTitle, final int position) {
        // Each upload shows the same dialog; showProgress skips show when it is already visible,
        // so several uploads share one dialog.
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();
        // One request per image slot, each replacing the request field. Every outcome (success,
        // error reply, bad JSON, network error) clears the slot's flag and calls
        // finishIfAllUploaded, so one failed image can't keep the screen open forever.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // On an error the menu item is enabled again so the user can retry, but the
                    // slot still counts as finished below.
                    if (jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                        String message = jsonResponse.getString(AppUtils.KEY_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, message));
                        item.setEnabled(true);
                    }
                    // Cleared on both success and error replies; a failed image is not retried
                    // here.
                    formState.imageUploading[position] = false;
                    finishIfAllUploaded();
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                    formState.imageUploading[position] = false;
                    finishIfAllUploaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
                formState.imageUploading[position] = false;
                finishIfAllUploaded();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The file extension of the URI path becomes the image type, for example a path
                // ending in "crop.jpg" gives "jpg". MimeTypeMap returns an empty string when there
                // is no extension.
                String path = Uri.fromFile(new File(formState.imageUris[position].getPath())).toString();
                String imageType = MimeTypeMap.getFileExtensionFromUrl(path);
                // getParams runs when Volley builds the request body, not when the request is
                // queued, so the image is read and resized at that point.
                Bitmap bitmap = null;
                try {
                    // If reading the image throws IOException, bitmap stays null and that null is
                    // what gets encoded.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), formState.imageUris[position]);
                    // Scales the image to the configured maximum width and height before encoding,
                    // keeping the upload body bounded.
                    bitmap = AppUtils.resizeBitmap(bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String encodedImage = AppUtils.encodeBitmap(bitmap, imageType);
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, authHelper.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("title", listTitle);
                params.put("view_uid", listViewUid);
                params.put("image", encodedImage);
                params.put("image_type", imageType);
                // The slot number is sent so the server can keep the images in the form's order.
                params.put("position", String.valueOf(position));
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addShortRetryRequest(request, "save_my_list_image");
    }

    /**
     * A -1 index means "not chosen" and empties the field; any other index shows the stored name.
     */
    private void restoreFormFields() {
        if (formState.categoryIndex != -1)
            views.categoryField.setText(AppUtils.Category.values()[formState.categoryIndex].getName());
        else views.categoryField.setText(null);

        // The sub-category name is looked up under the current category index, so a sub-category
        // index is only valid together with a chosen category.
        if (formState.subCategoryIndex != -1)
            views.subCategoryField.setText(AppUtils.Category.values()[formState.categoryIndex].getSubCategories()[formState.subCategoryIndex].getName());
        else views.subCategoryField.setText(null);

        // Location fields show the names stored in the draft, not names looked up from the
        // indexes.
        if (formState.provinceIndex != -1) views.provinceField.setText(formState.provinceName);
        else views.provinceField.setText(null);

        if (formState.cityIndex != -1) views.cityField.setText(formState.cityName);
        else views.cityField.setText(null);

        if (formState.districtIndex != -1) views.districtField.setText(formState.districtName);
        else views.districtField.setText(null);

        // Setting the adapter again makes the pager redraw from the draft's current image URIs.
        views.imagePager.setAdapter(adapter);
    }

    /**
     * Enables or disables the shipping and stock widgets to match the purchasable checkbox and
     * clears errors that only apply when it is checked.
     */
    private void updateFieldStates() {
        boolean purchasable = views.purchasableBox.isChecked();
        // Quantity is editable only when purchasable is checked and variants are off. For example,
        // purchasable checked with variants on gives a disabled quantity; updateVariantVisibility
        // keeps the same rule.
        if (views.useVariantBox.isChecked()) views.quantityLayout.setEnabled(false);
        else views.quantityLayout.setEnabled(purchasable);
        views.weightField.setEnabled(purchasable);
        views.provinceButton.setEnabled(purchasable);
        views.cityButton.setEnabled(purchasable);
        views.districtButton.setEnabled(purchasable);
        // These errors are cleared because validateForm only checks these fields while purchasable
        // is checked.
        views.weightLayout.setErrorEnabled(false);
        views.provinceLayout.setErrorEnabled(false);
        views.cityLayout.setErrorEnabled(false);
        views.districtLayout.setErrorEnabled(false);
        // With purchasable off, the variant box is disabled but keeps its checked state.
        views.useVariantBox.setEnabled(purchasable);
        views.useVariantList.setEnabled(purchasable);
        views.useVariantButton.setEnabled(purchasable);
    }

    private void updateVariantVisibility() {
        // Runs on click and on resume, not on checked change.
        if (views.useVariantBox.isChecked()) {
            views.useVariantButton.setVisibility(View.VISIBLE);
            views.useVariantList.setVisibility(View.VISIBLE);
            // While variants are on, the quantity field is locked whatever the purchasable box
            // says.
            views.quantityLayout.setEnabled(false);
        } else {
            views.useVariantButton.setVisibility(View.GONE);
            views.useVariantList.setVisibility(View.GONE);
            views.quantityLayout.setEnabled(views.purchasableBox.isChecked());
        }
    }

    private void openCategoryPicker() {
        // Each picker replaces this fragment in R.id.container and goes on the back stack.
        // Pressing back rebuilds this fragment's view, and onResume then shows the new choice.
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        CategoryFragment fragment = new CategoryFragment();
        transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    private void openSubCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());
        // A sub-category can only be picked after a category; otherwise a message explains why
        // nothing opens.
        if (formState.categoryIndex != -1) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            SubCategoryFragment fragment = new SubCategoryFragment();
            transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else
            Toast.makeText(getContext(), R.string.my_list_form_not_select_category, Toast.LENGTH_SHORT).show();
    }

    private void openProvincePicker() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        ProvinceFragment fragment = new ProvinceFragment();
        transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    private void openCityPicker() {
        AppUtils.hideKeyboard(getActivity());
        // Location is picked in order: province, then city, then district; each picker needs the
        // level above it chosen.
        if (formState.provinceIndex != -1) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            CityFragment fragment = new CityFragment();
            transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else
            Toast.makeText(getContext(), R.string.my_list_form_not_select_province, Toast.LENGTH_SHORT).show();
    }

    private void openDistrictPicker() {
        AppUtils.hideKeyboard(getActivity());
        // District needs a chosen city; cityIndex is checked, not the city name.
        if (formState.cityIndex != -1) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            DistrictFragment fragment = new DistrictFragment();
            transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        } else
            Toast.makeText(getContext(), R.string.my_list_form_not_select_city, Toast.LENGTH_SHORT).show();
    }

    private void loadListInfo() {
        // Offline, the quantity setting is not fetched and the quantity field keeps the visibility
        // the layout gives it.
        if (AppUtils.isNetworkAvailable(getActivity())) fetchListInfo();
        else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void fetchListInfo() {
        // Asks the server for the list's settings; only use_quantity is read from the reply.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_MY_LIST_INFO, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "view_my_list_info", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Only a present "list" object updates use_quantity.
                    if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                        if (!jsonResponse.isNull("list")) {
                            JSONObject jsonList = jsonResponse.getJSONObject("list");
                            // A missing or non-integer use_quantity throws JSONException, which is
                            // caught below and leaves the draft unchanged.
                            formState.useQuantity = jsonList.getInt("use_quantity");
                            updateQuantityVisibility();
                        }
                    } else {
                        String message = jsonResponse.getString(AppUtils.KEY_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "view_my_list_info", AppUtils.LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the form stays usable without the quantity
                // setting.
                Log.e(logTag, String.format("[%s][%s] %s", "view_my_list_info", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, authHelper.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formState.componentViewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addShortRetryRequest(request, "view_my_list_info");
    }

    private void updateQuantityVisibility() {
        // Only the value 1 shows the quantity field; 0 or any other value hides it.
        if (formState.useQuantity == 1) views.quantityLayout.setVisibility(View.VISIBLE);
        else views.quantityLayout.setVisibility(View.GONE);
    }

    /**
     * Checks every rule without stopping at the first failure, so all invalid fields show their
     * errors together; returns false if any rule failed.
     */
    private boolean validateForm() {
        String errorEmpty = getString(R.string.form_error_empty);
        String errorMinLength = getString(R.string.form_error_min_length);
        boolean valid = true;

        String label = getString(R.string.my_list_form_product_name);
        int minLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty name gets the "empty" message, a short one the minimum-length message. For
        // example, with a minimum of 5, "abc" gives errorMinLength formatted with the label and 5.
        if (views.nameField.length() == 0) {
            views.nameLayout.setError(String.format(errorEmpty, label));
            valid = false;
        } else if (views.nameField.length() < minLength) {
            views.nameLayout.setError(String.format(errorMinLength, label, minLength));
            valid = false;
        }

        label = getString(R.string.my_list_form_product_description);
        minLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (views.descriptionField.length() == 0) {
            views.descriptionLayout.setError(String.format(errorEmpty, label));
            valid = false;
        } else if (views.descriptionField.length() < minLength) {
            views.descriptionLayout.setError(String.format(errorMinLength, label, minLength));
            valid = false;
        }

        label = getString(R.string.my_list_form_product_category);
        // Category and sub-category are checked through the draft's indexes, not the text fields.
        if (formState.categoryIndex == -1) {
            views.categoryLayout.setError(String.format(errorEmpty, label));
            valid = false;
        }

        label = getString(R.string.my_list_form_product_sub_category);
        if (formState.subCategoryIndex == -1) {
            views.subCategoryLayout.setError(String.format(errorEmpty, label));
            valid = false;
        }

        // Price, weight and location are only required for purchasable products; the quantity
        // field is never validated.
        if (views.purchasableBox.isChecked()) {
            label = getString(R.string.my_list_form_product_price);
            if (views.priceField.length() == 0) {
                views.priceLayout.setError(String.format(errorEmpty, label));
                valid = false;
            }

            label = getString(R.string.my_list_form_product_weight);
            if (views.weightField.length() == 0) {
                views.weightLayout.setError(String.format(errorEmpty, label));
                valid = false;
            }

            label = getString(R.string.my_list_form_product_province);
            // A location level needs both a chosen index and a stored name.
            if (formState.provinceIndex == -1 || formState.provinceName == null) {
                views.provinceLayout.setError(String.format(errorEmpty, label));
                valid = false;
            }

            label = getString(R.string.my_list_form_product_city);
            if (formState.cityIndex == -1 || formState.cityName == null) {
                views.cityLayout.setError(String.format(errorEmpty, label));
                valid = false;
            }

            label = getString(R.string.my_list_form_product_district);
            if (formState.districtIndex == -1 || formState.districtName == null) {
                views.districtLayout.setError(String.format(errorEmpty, label));
                valid = false;
            }
        }

        // Only the first image slot is required; the other slots may stay empty.
        if (formState.imageUris[0] == null) {
            label = getString(R.string.my_list_form_image);
            views.imageError.setVisibility(View.VISIBLE);
            views.imageError.setText(String.format(errorEmpty, label));
            valid = false;
        }

        return valid;
    }

    // Closes the screen once no image upload is pending any more
    private void finishIfAllUploaded() {
        // The pending-slot check only runs while the dialog is showing, which is the case once at
        // least one upload has started; otherwise the screen closes at once.
        if (progressDialog.isShowing()) {
            boolean done = true;
            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                if (formState.imageUploading[i]) done = false;
            }
            if (!done) return;
        }

        // The dialog is dismissed before finish so it isn't left attached to a closing activity.
        progressDialog.dismiss();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void showProgress() {
        // Guards against calling show again when several uploads start one after another.
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a state saved by onSaveInstanceState holds the scroll array; a fresh start has
        // nothing to restore.
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray("SCROLL_POSITION");
            // Posted to the scroll view's queue instead of run at once, so the content has a
            // chance to be laid out first; ScrollView limits scrollTo to its content size.
            if (scrollPosition != null) views.scrollView.post(new Runnable() {
                @Override
                public void run() {
                    views.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                }
            });
        }
    }

    /**
     * Looks up each widget once per inflated layout so the fragment doesn't call findViewById
     * again on each use.
     */
    public static class Views {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageError;
        public final TextInputEditText nameField;
        public final TextInputLayout nameLayout;
        public final Button categoryButton;
        public final TextInputEditText categoryField;
        public final TextInputLayout categoryLayout;
        public final Button subCategoryButton;
        public final TextInputEditText subCategoryField;
        public final TextInputLayout subCategoryLayout;
        public final TextInputEditText descriptionField;
        public final TextInputLayout descriptionLayout;
        public final CheckBox purchasableBox;
        public final TextInputEditText quantityField;
        public final TextInputLayout quantityLayout;
        public final TextInputEditText priceField;
        public final TextInputLayout priceLayout;
        public final TextInputEditText weightField;
        public final TextInputLayout weightLayout;
        public final Button provinceButton;
        public final TextInputEditText provinceField;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final TextInputEditText cityField;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final TextInputEditText districtField;
        public final TextInputLayout districtLayout;
        public final CheckBox useVariantBox;
        public final Button useVariantButton;
        public final ListView useVariantList;

        /**
         * Each cast assumes the widget type used in fragment_my_list_product; a different type
         * there makes this constructor throw ClassCastException, and a missing id leaves the field
         * null.
         */
        public Views(View view) {
            scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
            imagePager = (ViewPager) view.findViewById(R.id.image_pager);
            imageError = (TextView) view.findViewById(R.id.image_error);
            nameField = (TextInputEditText) view.findViewById(R.id.list_name);
            nameLayout = (TextInputLayout) view.findViewById(R.id.list_name_layout);
            categoryButton = (Button) view.findViewById(R.id.list_category_button);
            categoryField = (TextInputEditText) view.findViewById(R.id.list_category);
            categoryLayout = (TextInputLayout) view.findViewById(R.id.list_category_layout);
            subCategoryButton = (Button) view.findViewById(R.id.list_sub_category_button);
            subCategoryField = (TextInputEditText) view.findViewById(R.id.list_sub_category);
            subCategoryLayout = (TextInputLayout) view.findViewById(R.id.list_sub_category_layout);
            descriptionField = (TextInputEditText) view.findViewById(R.id.list_description);
            descriptionLayout = (TextInputLayout) view.findViewById(R.id.list_description_layout);
            purchasableBox = (CheckBox) view.findViewById(R.id.list_purchasable);
            quantityField = (TextInputEditText) view.findViewById(R.id.list_quantity);
            quantityLayout = (TextInputLayout) view.findViewById(R.id.list_quantity_layout);
            priceField = (TextInputEditText) view.findViewById(R.id.list_price);
            priceLayout = (TextInputLayout) view.findViewById(R.id.list_price_layout);
            weightField = (TextInputEditText) view.findViewById(R.id.list_weight);
            weightLayout = (TextInputLayout) view.findViewById(R.id.list_weight_layout);
            provinceButton = (Button) view.findViewById(R.id.list_province_button);
            provinceField = (TextInputEditText) view.findViewById(R.id.list_province);
            provinceLayout = (TextInputLayout) view.findViewById(R.id.list_province_layout);
            cityButton = (Button) view.findViewById(R.id.list_city_button);
            cityField = (TextInputEditText) view.findViewById(R.id.list_city);
            cityLayout = (TextInputLayout) view.findViewById(R.id.list_city_layout);
            districtButton = (Button) view.findViewById(R.id.list_district_button);
            districtField = (TextInputEditText) view.findViewById(R.id.list_district);
            districtLayout = (TextInputLayout) view.findViewById(R.id.list_district_layout);
            useVariantBox = (CheckBox) view.findViewById(R.id.list_use_variant);
            useVariantButton = (Button) view.findViewById(R.id.list_use_variant_button);
            useVariantList = (ListView) view.findViewById(R.id.list_use_variant_list);
        }
    }
}
