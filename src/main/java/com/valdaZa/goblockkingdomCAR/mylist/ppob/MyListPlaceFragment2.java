/*
 * Shows and submits an edit form for a list entry whose data lives in the shared formData draft
 * from MyListActivity: name, description, category and subcategory, up to MyListDraft.IMAGE_COUNT
 * images, an optional origin address with weekly working hours, a display style, and a paged list
 * of child entries. onCreateView builds a PlaceFormViews holder, wires listeners in setUpViews
 * and, only while firstLoad is true, copies formData into the inputs; onResume re-reads the
 * selections each time. The confirm item runs submitForm, which validates, posts the update, then
 * uploads each chosen image and finishes the activity with RESULT_OK once no upload remains. The
 * delete item posts a delete after a confirmation dialog, and child entries are fetched page by
 * page with the reload button and refetched from page 0 after a child is created or edited. Every
 * request goes through AppController with its own tag, and the latest one is kept in
 * pendingRequest so onDestroy can cancel it.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.PlacePickerAct;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListCreateActivity;
import com.valdaZa.goblockkingdomCAR.act.mylist.MyListUpdateActivity;
import com.valdaZa.goblockkingdomCAR.adapter.component.ComponentGridAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.component.ComponentGridInfoAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.component.ComponentGridSpaceAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.component.ComponentListAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.component.ComponentListDetailAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.ImageListAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.WorkingHoursAdapter;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.wdg.ehgv;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListPlaceFragment2 extends BaseFormFragment {

    private static final String LOG_TAG = MyListPlaceFragment2.class.getSimpleName();
    /**
     * Parameter names for the seven working-hour days. Index i of each of these five arrays
     * belongs to formData.workingHours[i], so day 1 is sent as day_1, day1_start_hour,
     * day1_start_minute, day1_end_hour and day1_end_minute. updatePlace walks all five arrays with
     * the same index from 0 to 6, so they must keep the same order and hold seven entries each.
     */
    private static final String[] dayKeys = new String[] {"day_1", "day_2",
        "day_3", "day_4", "day_5", "day_6", "day_7"};

    private static final String[] startHourKeys = new String[] {
        "day1_start_hour", "day2_start_hour", "day3_start_hour",
        "day4_start_hour", "day5_start_hour", "day6_start_hour",
        "day7_start_hour"};

    private static final String[] startMinuteKeys = new String[] {
        "day1_start_minute", "day2_start_minute", "day3_start_minute",
        "day4_start_minute", "day5_start_minute", "day6_start_minute",
        "day7_start_minute"};

    private static final String[] endHourKeys = new String[] {"day1_end_hour",
        "day2_end_hour", "day3_end_hour", "day4_end_hour", "day5_end_hour",
        "day6_end_hour", "day7_end_hour"};

    private static final String[] endMinuteKeys = new String[] {
        "day1_end_minute", "day2_end_minute", "day3_end_minute",
        "day4_end_minute", "day5_end_minute", "day6_end_minute",
        "day7_end_minute"};

    private View rootView;
    /**
     * Shown only by uploadImage; finishIfUploadsDone uses its isShowing state to tell whether any
     * image upload was started. It is made non-cancelable in setUpViews, so the user cannot
     * dismiss it while uploads run.
     */
    private ProgressDialog progressDialog;
    /**
     * Draft obtained from MyListActivity.getList in setUpViews. The inputs are filled from it, and
     * submitForm, onActivityResult and fetchChildren write into it before the request builders
     * read it back.
     */
    private MyListDraft formData;
    private PrefsStore session;
    /**
     * Most recently created Volley request of any kind; each new request overwrites it, and
     * onDestroy cancels the one it holds at that moment.
     */
    private StringRequest pendingRequest;
    /**
     * True until the first onCreateView copies formData into the inputs; set again in onCreate and
     * onDestroy. When the view is rebuilt while this instance lives, for example on returning from
     * a picker on the back stack, it stays false, so the inputs are not overwritten from formData.
     */
    private boolean firstLoad = true;
    private ImageListAdapter listAdapter;
    /**
     * Holder for the views of the current rootView; a new one is built on each onCreateView, so
     * code must not keep view references across a view rebuild.
     */
    private PlaceFormViews views;
    /**
     * Image slot that the next crop result is written to in onActivityResult; set through
     * setImageIndex.
     */
    private int imageIndex;

    /**
     * setHasOptionsMenu(true) makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment, which is how the confirm and delete items appear
     * and work.
     */
    public MyListPlaceFragment2() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Runs on the confirm menu item. The item is disabled for the whole submission and re-enabled
     * here only when a check fails. Once updatePlace is called, its callbacks own re-enabling it.
     * Checkbox states are copied into formData, which updatePlace sends.
     */
    private void submitForm(MenuItem item) {
        // Disabling first blocks a second tap from posting the same update again while one is in
        // flight.
        item.setEnabled(false);
        if (validateForm()) {
            // The checks run in order: form fields, network, login, origin. The first one that
            // fails shows its toast, or field errors, and falls through to re-enable the item.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    String listName = views.listName.getText().toString();
                    String listDescription
                        = views.listDescription.getText().toString();
                    // Only title, content and the two checkboxes are copied from the inputs here;
                    // category, subcategory, images, origin and working hours are sent from
                    // formData as it already stands.
                    formData.title = listName;
                    formData.content = listDescription;
                    formData.hideImageFlag = views.hideImageFlag.isChecked();
                    formData.originFlag = views.originFlag.isChecked();
                    // With the origin checkbox on, an address must already have been picked
                    // through openPlacePicker; validateForm tests the same condition first, so
                    // this branch is a second guard.
                    if (!formData.originFlag
                            || formData.originAddress != null) {
                        // The category is saved before the request, so it is kept even if the
                        // update fails.
                        session.saveCategory(formData);
                        // Returning skips the re-enable at the end; from here the request
                        // callbacks decide whether the item becomes usable again.
                        updatePlace(item);
                        return;
                    } else {
                        Toast.makeText(getContext(),
                                R.string.my_list_form_place_origin_error,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
        item.setEnabled(true);
    }

    /**
     * Uploads one image slot against the list returned by updatePlace. Every outcome clears
     * formData.imageUploading[position] and calls finishIfUploadsDone. Failures also re-enable the menu
     * item.
     */
    private void uploadImage(final MenuItem item, final String viewUid,
            final String title, final int position) {
        // Called once per image slot, but showProgress only shows the dialog when it is hidden, so
        // all uploads of one submission share one dialog.
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();
        pendingRequest = new StringRequest(Request.Method.POST,
                AppUtils.URL_SAVE_MY_LIST_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s",
                                    "save_my_list_image", AppUtils.LOG_RESPONSE,
                                    response));
                        try {
                            JSONObject rsp = new JSONObject(response);
                            // A server-side error only re-enables the item and logs the message;
                            // the slot is still marked done below, so the screen still finishes
                            // once every slot has answered.
                            if (rsp.getBoolean(AppUtils.KEY_ERROR)) {
                                String message
                                    = rsp.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                            "save_my_list_image",
                                            AppUtils.LOG_ERROR, message));
                                item.setEnabled(true);
                            }
                            // The flag must be cleared before finishIfUploadsDone, because that
                            // check finishes the activity only when every entry of imageUploading
                            // is false.
                            formData.imageUploading[position] = false;
                            finishIfUploadsDone();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            item.setEnabled(true);

                            formData.imageUploading[position] = false;
                            finishIfUploadsDone();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                    "save_my_list_image", AppUtils.LOG_ERROR,
                                    error.getMessage()));
                        item.setEnabled(true);

                        formData.imageUploading[position] = false;
                        finishIfUploadsDone();                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the image is read,
                // resized and encoded at send time from the URI stored in formData.imageUris for
                // this slot.
                Bitmap bitmap = null;

                String extension = null;
                // The extension is taken from the file URL built from the URI path, for example a
                // path ending in .jpg gives jpg; it is passed to encodeBitmap and sent as
                // image_type.
                File file = new File(formData.imageUris[position].getPath());
                Uri uri = Uri.fromFile(file);
                String url = uri.toString();
                extension = MimeTypeMap.getFileExtensionFromUrl(url);

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(),
                            formData.imageUris[position]);
                    // The resized bitmap, limited by the max width and height integers from
                    // resources, replaces the loaded one, so it is the resized image that gets
                    // encoded.
                    bitmap = AppUtils.resizeBitmap(bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                String encodedImage = AppUtils.encodeBitmap(bitmap, extension);

                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                // title and view_uid come from the server's update response rather than from the
                // form, and position tells the server which slot this image fills.
                params.put("title", title);
                params.put("view_uid", viewUid);
                params.put("image", encodedImage);
                params.put("image_type", extension);
                params.put("position", String.valueOf(position));
                params.put(AppUtils.KEY_APP_VIEW_UID,
                        getString(R.string.app_view_uid));

                return params;
            }
        };
        // pendingRequest now points at this upload and replaces the previous one; onDestroy
        // cancels every upload by its tag.
        AppController.getInstance().addShortRetryRequest(
                pendingRequest,
                "save_my_list_image");
    }

    /**
     * Posts every form value in formData to the update endpoint. On success with a list object it
     * starts one upload per filled image slot and finishes once they have all answered; on success
     * without one it finishes at once with RESULT_OK. On a server error, unparsable JSON or a
     * network failure it re-enables the item so the user can retry.
     */
    private void updatePlace(final MenuItem item) {
        pendingRequest = new StringRequest(Request.Method.POST,
                AppUtils.UPDATE_MY_LIST_PLACE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s",
                                    "update_my_list_place", AppUtils.LOG_RESPONSE,
                                    response));
                        try {
                            JSONObject rsp = new JSONObject(response);
                            if (!rsp.getBoolean(AppUtils.KEY_ERROR)) {
                                if (!rsp.isNull("list")) {
                                    JSONObject list = rsp.getJSONObject("list");
                                    String viewUid = list.getString("view_uid");
                                    String title = list.getString("title");

                                    // A new array is built on each submission, so flags left from
                                    // an earlier attempt cannot hold the finish back. Volley
                                    // delivers responses on the main thread after this loop
                                    // returns, so every upload flag is set before any callback
                                    // clears one.
                                    formData.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];
                                    for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                        if (formData.imageUris[i] != null) {
                                            formData.imageUploading[i] = true;
                                            uploadImage(item, viewUid, title, i);
                                        } else {
                                            formData.imageUploading[i] = false;
                                        }
                                    }
                                    // Covers the case with no images: no upload has shown the
                                    // dialog, so finishIfUploadsDone finishes immediately. With
                                    // uploads in flight the dialog is showing and the set flags
                                    // keep the screen open.
                                    finishIfUploadsDone();
                                } else {
                                    // A success without a list object skips image uploads entirely
                                    // and closes the screen with RESULT_OK.
                                    getActivity().setResult(
                                            Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String message
                                    = rsp.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                            "update_my_list_place",
                                            AppUtils.LOG_ERROR, message));
                                Toast.makeText(getContext(), message,
                                        Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                    "update_my_list_place", AppUtils.LOG_ERROR,
                                    error.getMessage()));
                        item.setEnabled(true);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formData.componentViewUid);
                params.put("view_uid", formData.viewUid);
                params.put("title", formData.title);
                params.put("content", formData.content);
                // categoryIndex indexes AppUtils.Category.values() and subCategoryIndex indexes
                // that category's getSubCategories(); for example indexes 1 and 0 send the id of
                // the first subcategory of the second category. validateForm rejects -1 for both
                // before this runs.
                params.put("category_id",
                        String.valueOf(AppUtils.Category.values()[formData.categoryIndex].getId()));
                params.put("sub_category_id",
                        String.valueOf(
                            AppUtils.Category.values()[formData.categoryIndex]
                            .getSubCategories()[formData.subCategoryIndex].getId()));
                // Booleans go out as "1" or "0", and the price as its String.valueOf text.
                params.put("purchasable", formData.purchasable ? "1" : "0");
                params.put("price", String.valueOf(formData.price));
                params.put("working_hour", formData.workingHour ? "1" : "0");
                params.put("by_appointment",
                        formData.byAppointment ? "1" : "0");
                params.put("hide_image_flag",
                        formData.hideImageFlag ? "1" : "0");
                params.put("set_origin_flag", formData.originFlag ? "1" : "0");

                // Origin coordinates and all seven days of working hours are sent only when the
                // origin checkbox was on; otherwise none of these keys appear in the request.
                if (formData.originFlag) {
                    params.put("origin_address", formData.originAddress);
                    params.put("origin_lat",
                            String.valueOf(formData.originLat));
                    params.put("origin_lng",
                            String.valueOf(formData.originLng));
                    for (int i = 0; i < 7; i++) {
                        params.put(dayKeys[i], formData.workingHours[i].enabled ? "1" : "0");
                        params.put(startHourKeys[i],
                                String.valueOf(formData.workingHours[i].startHour));
                        params.put(startMinuteKeys[i],
                                String.valueOf(formData.workingHours[i].startMinute));
                        params.put(endHourKeys[i],
                                String.valueOf(formData.workingHours[i].endHour));
                        params.put(endMinuteKeys[i],
                                String.valueOf(formData.workingHours[i].endMinute));
                    }
                }
                // Sends the spinner's current position, which the spinner listener also stores in
                // formData.styleIndex.
                params.put("style", String.valueOf(views.styleSpinner.getSelectedItemPosition()));
                // These flags are left out of the map when false rather than sent as "0", and
                // parent_view_uid is added only when change_parent_view_uid is set and a parent id
                // is present.
                if (formData.changeComponentViewUid) {
                    params.put("change_component_view_uid", "1");
                }
                if (formData.changeParentViewUid) {
                    params.put("change_parent_view_uid", "1");
                    if (formData.parentViewUid != null) {
                        params.put("parent_view_uid", formData.parentViewUid);
                    }
                }
                params.put(AppUtils.KEY_APP_VIEW_UID,
                        getString(R.string.app_view_uid));

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addShortRetryRequest(
                pendingRequest,
                "update_my_list_place");
    }

    /**
     * Network and login are checked before asking. Only the dialog's Yes button calls deleteList;
     * Cancel closes the dialog without sending anything.
     */
    private void confirmDelete(final MenuItem item) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                final AlertDialog dialog
                    = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.my_list_delete_confirmation_title))
                    .setMessage(getString(R.string.my_list_delete_confirmation_message))
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    deleteList(item);
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create();

                dialog.setOnShowListener(AppUtils.createDialogShowListener(
                            getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts only the component and entry identifiers. On success the item stays disabled because
     * the activity finishes with RESULT_OK; every error path re-enables it.
     */
    private void deleteList(final MenuItem item) {
        item.setEnabled(false);
        pendingRequest = new StringRequest(Request.Method.POST,
                AppUtils.URL_DELETE_LIST, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s",
                                    "delete_list", AppUtils.LOG_RESPONSE,
                                    response));
                        try {
                            JSONObject rsp = new JSONObject(response);
                            if (!rsp.getBoolean(AppUtils.KEY_ERROR)) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String message
                                    = rsp.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                            "delete_list", AppUtils.LOG_ERROR,
                                            message));
                                Toast.makeText(getContext(), message,
                                        Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                    "delete_list", AppUtils.LOG_ERROR,
                                    error.getMessage()));
                        item.setEnabled(true);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formData.componentViewUid);
                params.put("view_uid", formData.viewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID,
                        getString(R.string.app_view_uid));

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addShortRetryRequest(pendingRequest,
                "delete_list");
    }

    /**
     * Runs on every onCreateView, so listeners, adapters and button styles are attached to the
     * newly inflated views each time. It also assigns formData and creates session, which the
     * request builders, fillFormFields and onCreateOptionsMenu read.
     */
    private void setUpViews() {
        if (getActivity() instanceof MyListActivity) {
            formData = ((MyListActivity)getActivity()).getList();
        }

        session = new PrefsStore(getActivity());

        views.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategoryPicker();
            }
        });

        views.subCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubCategoryPicker();
            }
        });

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        // The pager adapter gets formData and this fragment; on first load fillFormFields builds
        // another and replaces this one.
        listAdapter = new ImageListAdapter(getContext(), formData, this,
                pendingRequest, session);
        views.imagePager.setAdapter(listAdapter);

        // Each of the four text fields clears its layout's error after any change, so errors set
        // by validateForm go away once the user edits the field or a picker fills it.
        views.listName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listNameLayout.setErrorEnabled(false);
            }
        });

        views.listDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listDescriptionLayout.setErrorEnabled(false);
            }
        });

        views.listCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listCategoryLayout.setErrorEnabled(false);
            }
        });

        views.listSubCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                views.listSubCategoryLayout.setErrorEnabled(false);
            }
        });

        views.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlacePicker();
            }
        });

        views.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the create screen with this entry's viewUid and title as the preset id and
                // name; a RESULT_OK comes back as REQUEST_CREATE_LIST and reloads the children
                // from page 0.
                Intent intent = new Intent(getContext(),
                        MyListCreateActivity.class);
                intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID,
                        formData.componentViewUid);
                intent.putExtra(AppUtils.EXTRA_COMPONENT_TYPE, formData.componentType);
                intent.putExtra(AppUtils.EXTRA_PRESET_ID, formData.viewUid);
                intent.putExtra(AppUtils.EXTRA_PRESET_NAME, formData.title);
                startActivityForResult(intent,
                        AppUtils.REQUEST_CREATE_LIST);
            }
        });

        // Labels come from each ComponentStyleEnum's string resource in enum order, so spinner
        // position i matches ComponentStyleEnum.values()[i] and the style numbers that
        // refreshListView switches on.
        if (getContext() != null) {
            String[] styleLabels
                = new String[AppUtils.ComponentStyleEnum.values().length];
            for (int i = 0;
                    i < AppUtils.ComponentStyleEnum.values().length;
                    i++) {
                int id = AppUtils.ComponentStyleEnum.values()[i].getLabel();
                styleLabels[i] = getString(id);
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                    getContext(), R.layout.spinner_item_my_component_list_style,
                    styleLabels);
            spinnerAdapter.setDropDownViewResource(
                    R.layout.spinner_dropdown_item_my_component_list_style);
            views.styleSpinner.setAdapter(spinnerAdapter);
        }

        views.styleSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                            int i, long l) {
                        // The chosen position is stored in formData and, when children have been
                        // loaded, the list is redrawn in the new style.
                        formData.styleIndex = i;
                        if (formData != null && formData.children != null) {
                            refreshListView();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        views.reloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reloadChildren();
                    }
                });

        // Origin
        views.originFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                updateOriginViews();
            }
        });
        // Called once after the listener is attached, so the origin and working-hour section
        // matches the checkbox even if its state never changes.
        updateOriginViews();

        // Button style
        AppUtils.styleButton(getContext(), views.categoryButton);
        AppUtils.styleButton(getContext(), views.subCategoryButton);
        AppUtils.styleButton(getContext(), views.originButton);

        // FAB style
        AppUtils.applyThemeFab(getContext(), views.addButton);
        // With the premium-icon setting on, the add button uses the black plus, matching the black
        // menu chosen in onCreateOptionsMenu.
        if (session.isPremiumIconEnabled()) {
            views.addButton.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * Shows and enables the origin field, its button and the working-hour list only while the
     * origin checkbox is checked; GONE removes them from the layout. The origin error is cleared
     * on every toggle.
     */
    private void updateOriginViews() {
        boolean originFlag = views.originFlag.isChecked();
        if (originFlag) {
            views.listOrigin.setVisibility(View.VISIBLE);
            views.originButton.setVisibility(View.VISIBLE);
            views.listOriginLayout.setVisibility(View.VISIBLE);

            views.workingHourList.setVisibility(View.VISIBLE);
            views.workingHourLabel.setVisibility(View.VISIBLE);
        } else {
            views.listOrigin.setVisibility(View.GONE);
            views.originButton.setVisibility(View.GONE);
            views.listOriginLayout.setVisibility(View.GONE);

            views.workingHourList.setVisibility(View.GONE);
            views.workingHourLabel.setVisibility(View.GONE);
        }
        views.listOrigin.setEnabled(originFlag);
        views.originButton.setEnabled(originFlag);
        views.listOriginLayout.setErrorEnabled(false);

        views.workingHourList.setEnabled(originFlag);
    }

    /**
     * The adapter is given formData.workingHours itself, the same array validateForm checks and
     * updatePlace sends day by day.
     */
    private void bindWorkingHours() {
        WorkingHoursAdapter adapter = new WorkingHoursAdapter(getActivity(),
                R.layout.frame_schedule_working_hour,
                formData.workingHours);
        views.workingHourList.setAdapter(adapter);
    }

    /**
     * Copies title, content, images and both checkboxes from formData into the inputs. Setting the
     * text fires the watchers, which clear the errors, and setting originFlag fires
     * updateOriginViews when the state changes.
     */
    private void fillFormFields() {
        views.listName.setText(formData.title);
        views.listDescription.setText(formData.content);

        listAdapter = new ImageListAdapter(getContext(), formData, this,
                pendingRequest, session);
        views.imagePager.setAdapter(listAdapter);

        views.originFlag.setChecked(formData.originFlag);
        views.hideImageFlag.setChecked(formData.hideImageFlag);
    }

    /**
     * Refreshes the parts that can change while this fragment is away: category and subcategory
     * names, style, working hours, origin address, the children list and the reload button. It
     * runs from onResume as well as on first load.
     */
    private void fillFormSelections() {
        if (formData.categoryIndex != -1) {
            views.listCategory.setText(AppUtils.Category.values()[formData.categoryIndex].getName());
        } else {
            views.listCategory.setText(null);
        }

        if (formData.subCategoryIndex != -1) {
            // The subcategory name is looked up through the selected category, so categoryIndex
            // must not be -1 whenever subCategoryIndex is set.
            views.listSubCategory.setText(AppUtils.Category.values()[formData.categoryIndex].getSubCategories()[formData.subCategoryIndex].getName());
        } else {
            views.listSubCategory.setText(null);
        }

        // When this changes the selection, the spinner listener writes the index back to
        // formData.styleIndex and redraws the children.
        views.styleSpinner.setSelection(formData.styleIndex);

        bindWorkingHours();
        views.imagePager.setAdapter(listAdapter);

        // The address is shown only when the checkbox is on; otherwise the field is cleared while
        // formData.originAddress keeps its value.
        if (views.originFlag.isChecked()) {
            views.listOrigin.setText(formData.originAddress);
        } else {
            views.listOrigin.setText(null);
        }

        if (formData != null && formData.children != null) {
            refreshListView();
        }

        updateLoadMore();
    }

    /**
     * Replaces this fragment in R.id.container with CategoryFragment and adds the transaction to
     * the back stack, so Back returns here; this fragment's view is then rebuilt and onResume runs
     * fillFormSelections.
     */
    private void openCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction fragmentTransaction
            = getActivity().getSupportFragmentManager().beginTransaction();
        CategoryFragment productCategoryFragment = new CategoryFragment();
        fragmentTransaction.setCustomAnimations(
                R.anim.my_list_animation_enter,
                R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back,
                R.anim.my_list_animation_enter_back);
        fragmentTransaction.replace(R.id.container,
                productCategoryFragment);
        fragmentTransaction.addToBackStack(
                productCategoryFragment.getClass().getName());
        fragmentTransaction.commit();
    }

    private void openSubCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());

        // The subcategory list belongs to the chosen category, so without one only a toast is
        // shown.
        if (formData.categoryIndex != -1) {
            FragmentTransaction fragmentTransaction
                = getActivity().getSupportFragmentManager().beginTransaction();
            SubCategoryFragment productSubCategoryFragment
                = new SubCategoryFragment();
            fragmentTransaction.setCustomAnimations(
                    R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back);
            fragmentTransaction.replace(R.id.container,
                    productSubCategoryFragment);
            fragmentTransaction.addToBackStack(
                    productSubCategoryFragment.getClass().getName());
            fragmentTransaction.commit();
        } else {
            Toast.makeText(getContext(),
                    R.string.my_list_form_not_select_category,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picked latitude, longitude and address come back through onActivityResult under
     * REQUEST_PICK_PLACE.
     */
    private void openPlacePicker() {
        Intent intent = new Intent(getContext(), PlacePickerAct.class);
        startActivityForResult(intent, AppUtils.REQUEST_PICK_PLACE);
    }

    /**
     * The first four checks all run, so every empty or short field shows its own error at once; an
     * empty name and a missing category are both marked in one pass. Working-hour checks run only
     * if those passed and stop at the first failing value with a single toast, and the address
     * check runs whenever the checkbox is on.
     */
    private boolean validateForm() {
        String emptyError = getString(R.string.form_error_empty);
        String minLengthError = getString(R.string.form_error_min_length);
        boolean result = true;

        String thisLabel = getString(R.string.my_list_form_product_name);
        int minLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // With a minimum length of 3, for example, a 2-character name gets the min-length message
        // formatted with the label and 3, while an empty one gets the empty message.
        if (views.listName.length() == 0) {
            views.listNameLayout.setError(String.format(emptyError, thisLabel));
            result = false;
        } else if (views.listName.length() < minLength) {
            views.listNameLayout.setError(String.format(minLengthError, thisLabel, minLength));
            result = false;
        }

        thisLabel = getString(R.string.my_list_form_product_description);
        minLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (views.listDescription.length() == 0) {
            views.listDescriptionLayout.setError(String.format(emptyError, thisLabel));
            result = false;
        } else if (views.listDescription.length() < minLength) {
            views.listDescriptionLayout.setError(String.format(minLengthError, thisLabel, minLength));
            result = false;
        }

        thisLabel = getString(R.string.my_list_form_product_category);
        if (formData.categoryIndex == -1) {
            views.listCategoryLayout.setError(String.format(emptyError, thisLabel));
            result = false;
        }

        thisLabel = getString(R.string.my_list_form_product_sub_category);
        if (formData.subCategoryIndex == -1) {
            views.listSubCategoryLayout.setError(String.format(emptyError, thisLabel));
            result = false;
        }

        if (views.originFlag.isChecked()) {
            String startTimeLabel = getString(R.string.my_list_form_schedule_working_hour_start_time);
            String endTimeLabel = getString(R.string.my_list_form_schedule_working_hour_end_time);
            String message;
            // Each of the four checks repeats the day's enabled flag and the running result, so
            // nothing more is checked after the first failure. If day 3 is enabled with startHour
            // -1, the toast names the start-time label and the third entry of working_hour_days,
            // result turns false and no later day is tested. Disabled days are skipped whatever
            // their values.
            if (result) {
                for (int i = 0; i < 7; i++) {
                    if (formData.workingHours[i].enabled && result) {
                        if (formData.workingHours[i].startHour == -1
                                || formData.workingHours[i].startHour > 24) {
                            message = String.format(getString(R.string.my_list_place_time_error), startTimeLabel,
                                    getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            result = false;
                        }
                    }

                    if (formData.workingHours[i].enabled && result) {
                        if (formData.workingHours[i].startMinute == -1
                                || formData.workingHours[i].startMinute > 60) {
                            message = String.format(getString(R.string.my_list_place_time_error), startTimeLabel,
                                    getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            result = false;
                        }
                    }

                    if (formData.workingHours[i].enabled && result) {
                        if (formData.workingHours[i].endHour == -1
                                || formData.workingHours[i].endHour > 24) {
                            message = String.format(getString(R.string.my_list_place_time_error), endTimeLabel,
                                    getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            result = false;
                        }
                    }

                    if (formData.workingHours[i].enabled && result) {
                        if (formData.workingHours[i].endMinute == -1
                                || formData.workingHours[i].endMinute > 60) {
                            message = String.format(getString(R.string.my_list_place_time_error), endTimeLabel,
                                    getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            result = false;
                        }
                    }
                }
            }

            // Runs even when earlier checks failed, so a missing address adds its own toast.
            if (formData.originAddress == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error,
                        Toast.LENGTH_SHORT).show();
                result = false;
            }
        }

        return result;
    }

    /**
     * Network is checked first, so the loading state is entered only when the request can be sent.
     */
    private void reloadChildren() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchChildren();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads children for the page in formData.currentPage and stores the page and page count the
     * server reports back. updateLoadMore runs on every outcome, so the loading indicator is always
     * hidden again.
     */
    private void fetchChildren() {
        showLoading();

        pendingRequest = new StringRequest(Request.Method.POST,
                AppUtils.VIEW_MY_LIST_CHILDREN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, String.format("[%s][%s] %s",
                                    "view_my_list_children", AppUtils.LOG_RESPONSE,
                                    response));

                        try {
                            JSONObject rsp = new JSONObject(response);
                            if (!rsp.getBoolean(AppUtils.KEY_ERROR)) {
                                if (!rsp.isNull("list_children")) {
                                    // The current children are passed to fromJsonArray together
                                    // with the new page.
                                    formData.children = MyListDraft.fromJsonArray(rsp.getJSONArray("list_children"), formData.children);

                                    if (formData != null && formData.children
                                            != null) {
                                        refreshListView();
                                    }
                                }

                                // The page number and page count come from the server;
                                // updateLoadMore compares them to decide whether more pages
                                // remain.
                                if (!rsp.isNull("currentPage")) {
                                    formData.currentPage = rsp.getInt("currentPage");
                                }
                                if (!rsp.isNull("numPage")) {
                                    formData.totalPages = rsp.getInt("numPage");
                                }
                            } else {
                                String message = rsp.getString(AppUtils.KEY_MESSAGE);
                                Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                            "view_my_list_children",
                                            AppUtils.LOG_ERROR, message));
                                Toast.makeText(getActivity(), message,
                                        Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        updateLoadMore();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, String.format("[%s][%s] %s",
                                    "view_my_list_children", AppUtils.LOG_ERROR,
                                    error.getMessage()));
                        updateLoadMore();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formData.componentViewUid);
                params.put("view_uid", formData.viewUid);
                if (formData != null) {
                    params.put("currentPage",
                            String.valueOf(formData.currentPage));
                }
                params.put(AppUtils.KEY_APP_VIEW_UID,
                        getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(
                pendingRequest,
                "view_my_list_children");
    }

    /**
     * Swaps the reload button for the loading view; updateLoadMore swaps them back.
     */
    private void showLoading() {
        views.reloadButton.setVisibility(View.INVISIBLE);
        views.reloadLoading.setVisibility(View.VISIBLE);
    }

    /**
     * The reload button shows only while currentPage is below totalPages: with 1 and 3 it is
     * visible, with 3 and 3 it is hidden, and with a null formData it is hidden. INVISIBLE keeps
     * the button's space, so the layout does not shift.
     */
    private void updateLoadMore() {
        if (formData != null && formData.currentPage < formData.totalPages) {
            views.reloadButton.setVisibility(View.VISIBLE);
        } else {
            views.reloadButton.setVisibility(View.INVISIBLE);
        }

        views.reloadLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Finishes the activity with RESULT_OK once nothing is left to upload. If the dialog is not
     * showing, no upload was started, so the flags are not read and it finishes at once; otherwise
     * it waits until every imageUploading entry is false. With slots 0 and 2 uploading, the first
     * answer leaves slot 2 true and returns, and the second answer finishes.
     */
    private void finishIfUploadsDone() {
        boolean done = true;
        if (progressDialog.isShowing()) {
            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                if (formData.imageUploading[i]) {
                    done = false;
                }
            }
        }

        if (done) {
            progressDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    // Display progress dialog
    private void showProgress() {
        // The guard keeps repeated calls, one per upload, from showing the dialog again.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    // Components
    // ------------------------------------------------------------------------------

    public void refreshListView() {
        views.listFrame.removeAllViews();

        View view = null;
        ListView listView = null;
        ehgv gridView = null;
        AdapterView.OnItemClickListener onItemClickListener;

        // 1: grid, 2: grid with info, 3: grid with spacing, 4: detailed list, other: plain list
        int style = views.styleSpinner.getSelectedItemPosition();
        if (style == 1) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(
                    R.layout.component_list_style_grid, null);
            views.listFrame.addView(view);

            gridView = (ehgv) view.findViewById(R.id.list_grid);
            gridView.setExpanded(true);
            gridView.setAdapter(
                    new ComponentGridAdapter(getActivity(),
                        R.layout.list_my_component_list_grid, formData.children));

            // The child is looked up by the tapped position in formData.children, and a RESULT_OK
            // from the update screen reloads the list through onActivityResult.
            onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Intent intent = new Intent(getActivity(),
                            MyListUpdateActivity.class);
                    intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID,
                            formData.componentViewUid);
                    intent.putExtra(AppUtils.EXTRA_VIEW_UID,
                            formData.children.get(position).viewUid);
                    startActivityForResult(intent,
                            AppUtils.REQUEST_UPDATE_LIST);
                }
            };
        } else if (style == 2) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(
                    R.layout.component_list_style_grid_info, null);
            views.listFrame.addView(view);

            gridView = (ehgv) view.findViewById(R.id.list_grid_info);
            gridView.setExpanded(true);
            gridView.setAdapter(
                    new ComponentGridInfoAdapter(getActivity(),
                        R.layout.list_my_component_list_grid_info, formData.children));

            onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Intent intent = new Intent(getActivity(),
                            MyListUpdateActivity.class);
                    intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID,
                            formData.componentViewUid);
                    intent.putExtra(AppUtils.EXTRA_VIEW_UID,
                            formData.children.get(position).viewUid);
                    startActivityForResult(intent,
                            AppUtils.REQUEST_UPDATE_LIST);
                }
            };
        } else if (style == 3) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(
                    R.layout.component_list_style_grid_space, null);
            views.listFrame.addView(view);

            gridView = (ehgv) view.findViewById(R.id.list_grid_space);
            gridView.setExpanded(true);
            gridView.setAdapter(
                    new ComponentGridSpaceAdapter(getActivity(),
                        R.layout.list_my_component_list_grid_space, formData.children));

            onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Intent intent = new Intent(getActivity(),
                            MyListUpdateActivity.class);
                    intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID,
                            formData.componentViewUid);
                    intent.putExtra(AppUtils.EXTRA_VIEW_UID,
                            formData.children.get(position).viewUid);
                    startActivityForResult(intent,
                            AppUtils.REQUEST_UPDATE_LIST);
                }
            };
        } else if (style == 4) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(
                    R.layout.component_list_style_list_detail, null);
            views.listFrame.addView(view);

            listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(
                    new ComponentListDetailAdapter(getActivity(),
                        R.layout.list_my_component_list_list_detail, formData.children));

            onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Intent intent = new Intent(getActivity(),
                            MyListUpdateActivity.class);
                    intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID,
                            formData.componentViewUid);
                    intent.putExtra(AppUtils.EXTRA_VIEW_UID,
                            formData.children.get(position).viewUid);
                    startActivityForResult(intent,
                            AppUtils.REQUEST_UPDATE_LIST);
                }
            };
        } else {
            LayoutInflater layoutInflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.component_list_style_list, null);
            views.listFrame.addView(view);

            listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(
                    new ComponentListAdapter(getActivity(),
                        R.layout.list_my_component_list_list, formData.children));

            onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Intent intent = new Intent(getActivity(),
                            MyListUpdateActivity.class);
                    intent.putExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID,
                            formData.componentViewUid);
                    intent.putExtra(AppUtils.EXTRA_VIEW_UID,
                            formData.children.get(position).viewUid);
                    startActivityForResult(intent,
                            AppUtils.REQUEST_UPDATE_LIST);
                }
            };
        }

        // Exactly one of gridView and listView was set above: styles 1 to 3 use the grid, every
        // other position the list.
        if (gridView != null) {
            gridView.setOnItemClickListener(onItemClickListener);
        } else {
            listView.setOnItemClickListener(onItemClickListener);
        }
    }

    @Override
    public void setImageIndex(int index) {
        imageIndex = index;
    }

    // Callbacks
    // ----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Resetting the pager's adapter makes it redraw with the new image. Slot 0 is the
                // one tied to imageError, so filling it hides that message.
                formData.imageUris[imageIndex] = result.getUri();
                views.imagePager.setAdapter(listAdapter);
                if (imageIndex == 0) {
                    views.imageError.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(AppUtils.LOG_TAG, error.getMessage());
            }
        } else if (requestCode == AppUtils.REQUEST_PICK_PLACE) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras give 0 for both coordinates and null for the address; the address
                // is what validateForm and submitForm require when the origin is on.
                formData.originLat = data.getDoubleExtra(AppUtils.EXTRA_LATITUDE, 0);
                formData.originLng = data.getDoubleExtra(AppUtils.EXTRA_LONGITUDE, 0);

                formData.originAddress = data.getStringExtra(AppUtils.EXTRA_ADDRESS);
            }
        } else if (requestCode == AppUtils.REQUEST_CREATE_LIST
                || requestCode == AppUtils.REQUEST_UPDATE_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                if (formData != null) {
                    // Paging restarts from page 0 with an empty list, because fetchChildren passes
                    // the current children to fromJsonArray along with the page it receives.
                    formData.currentPage = 0;
                    formData.children = new ArrayList<>();
                }
                reloadChildren();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting firstLoad here means a newly created instance fills its inputs from formData on
        // its first onCreateView.
        firstLoad = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource follows the premium-icon setting read from the PrefsStore created in
        // setUpViews.
        inflater.inflate(session.isPremiumIconEnabled() ? R.menu.check_del_black
                : R.menu.check_del, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_place,
                container, false);
        // A new holder is built for every inflation, so it always points at the views of this
        // rootView, and setUpViews then wires those views.
        views = new PlaceFormViews(rootView);
        rootView.setTag(views);

        setUpViews();

        // Inputs are filled from formData only on the first view creation; a view rebuilt after
        // returning from the back stack keeps its restored field state, and onResume still
        // refreshes the selections.
        if (firstLoad) {
            firstLoad = false;

            fillFormFields();
            fillFormSelections();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelled when the screen is destroyed, not when it stops, so a save or upload that
        // finishes while the user is away still closes the screen. BaseFormFragment cancels
        // every image upload, not only the request the field holds last.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        super.onDestroy();
        firstLoad = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items hide the keyboard first; the result from super is returned even when this
        // fragment handled the item.
        int id = item.getItemId();
        if (id == R.id.check) {
            AppUtils.hideKeyboard(getActivity());
            submitForm(item);
        } else if (id == R.id.delete) {
            AppUtils.hideKeyboard(getActivity());
            confirmDelete(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so changes made to formData while the fragment was away, such as
        // an origin set in onActivityResult, appear in the form.
        fillFormSelections();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Scroll offsets are saved as an int array of x then y under SCROLL_POSITION;
        // onViewStateRestored reads the same key and indexes.
        outState.putIntArray("SCROLL_POSITION",
                new int[]{views.scrollView.getScrollX(),
                views.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            final int[] scrollPosition =
                savedInstanceState.getIntArray("SCROLL_POSITION");

            if(scrollPosition != null) {
                // Posting defers the scroll until the view has been laid out, so the saved offset
                // is applied to the measured content.
                views.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        views.scrollView.scrollTo(scrollPosition[0],
                                scrollPosition[1]);
                    }
                });
            }
        }
    }

    // Classes
    // ----------------------------------------------------------------------------------------------

    public static class PlaceFormViews {

        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageError;
        public final TextInputEditText listName;
        public final TextInputLayout listNameLayout;
        public final Button categoryButton;
        public final TextInputEditText listCategory;
        public final TextInputLayout listCategoryLayout;
        public final Button subCategoryButton;
        public final TextInputEditText listSubCategory;
        public final TextInputLayout listSubCategoryLayout;
        public final TextInputEditText listDescription;
        public final TextInputLayout listDescriptionLayout;
        public final TextView workingHourLabel;
        public final ListView workingHourList;
        public final Button originButton;
        public final TextInputEditText listOrigin;
        public final TextInputLayout listOriginLayout;
        public final FloatingActionButton addButton;
        public final FrameLayout listFrame;
        public final Spinner styleSpinner;
        public final Button reloadButton;
        public final RelativeLayout reloadLoading;
        /**
         * This checkbox decides whether the origin field, the working hours and their request
         * parameters are shown, validated and sent.
         */
        public final CheckBox originFlag;
        public final CheckBox hideImageFlag;

        public PlaceFormViews(View view) {
            scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
            imagePager = (ViewPager)view.findViewById(R.id.image_pager);
            imageError = (TextView)view.findViewById(R.id.image_error);
            listName = (TextInputEditText)view.findViewById(R.id.list_name);
            listNameLayout
                = (TextInputLayout)view.findViewById(R.id.list_name_layout);
            categoryButton
                = (Button)view.findViewById(R.id.list_category_button);
            listCategory = (TextInputEditText)view.findViewById(R.id.list_category);
            listCategoryLayout = (TextInputLayout)view.findViewById(R.id.list_category_layout);
            subCategoryButton = (Button)view.findViewById(R.id.list_sub_category_button);
            listSubCategory = (TextInputEditText)view.findViewById(R.id.list_sub_category);
            listSubCategoryLayout = (TextInputLayout)view.findViewById(R.id.list_sub_category_layout);
            listDescription
                = (TextInputEditText)view.findViewById(R.id.list_description);
            listDescriptionLayout
                = (TextInputLayout)view.findViewById(R.id.list_description_layout);
            workingHourLabel = (TextView)view.findViewById(R.id.list_place_schedule_working_hour_label);
            workingHourList
                = (ListView)view.findViewById(R.id.list_place_schedule_working_hour_group);
            originButton = (Button)view.findViewById(R.id.list_origin_button);
            listOrigin = (TextInputEditText)view.findViewById(R.id.list_origin);
            listOriginLayout
                = (TextInputLayout)view.findViewById(R.id.list_origin_layout);
            addButton = (FloatingActionButton)view.findViewById(R.id.list_fab);
            listFrame = (FrameLayout)view.findViewById(R.id.frame_list);
            styleSpinner = (Spinner) view.findViewById(R.id.component_style_spinner);
            reloadButton = (Button) view.findViewById(R.id.my_component_list_form_reload_button);
            reloadLoading = (RelativeLayout) view.findViewById(R.id.my_component_list_form_reload_loading);
            originFlag = (CheckBox)view.findViewById(R.id.list_origin_flag);
            hideImageFlag = (CheckBox)view.findViewById(R.id.list_hide_image_flag);
        }
    }
}
