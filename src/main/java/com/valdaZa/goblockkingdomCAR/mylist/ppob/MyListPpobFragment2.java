/*
 * A form for editing an existing list entry whose data lives in a MyListDraft taken from the
 * hosting MyListActivity. onCreateView binds the views, wires the listeners and, once per fragment
 * instance, copies the draft into the fields. The check item runs validateForm, writes the fields
 * back into the draft and posts an update; if the reply carries a "list" object, each filled image
 * slot is posted as its own upload, and finishIfDone closes the activity with RESULT_OK when no
 * upload flag remains set. Category and sub-category are picked in fragments that replace this one
 * on the back stack, and onResume redraws their labels from the draft indexes. The delete item
 * asks for confirmation and then posts a delete request.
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
 * Edit form for one list entry. The draft, the request field, the progress dialog and the draft's
 * imageUploading flags are shared between the save, upload and finish steps, which run in that
 * order.
 */
public class MyListPpobFragment2 extends BaseFormFragment {

    private static final String TAG = MyListPpobFragment2.class.getSimpleName();


    /**
     * Decides whether onCreateView copies the draft into the fields. It is set true in onCreate
     * and onDestroy and cleared by the first onCreateView, so a view rebuilt after returning from
     * a picker does not reload the draft over the user's edits.
     */
    private boolean needsInit = true;
    private View rootView;
    private FormViews views;


    /**
     * Assigned in setupListeners on every onCreateView; the menu, submit, delete and request
     * parameters all read it, so none of them may run before the view exists.
     */
    private PrefsStore session;


    /**
     * Draft obtained from the hosting MyListActivity. It stays null if the host is another
     * activity, and nearly every method here dereferences it.
     */
    private MyListDraft draft;
    /**
     * Built once in populateForm and set on the pager again after each crop and label refresh so
     * the pager redraws the current image URIs.
     */
    private ImageListAdapter imageAdapter;


    /**
     * Image slot that the next crop result fills. setImageIndex sets it before the crop starts,
     * and onActivityResult reads it.
     */
    private int imageIndex;


    /**
     * Blocking dialog shown while images upload. finishIfDone uses whether it is showing to tell a
     * save with uploads from one without any.
     */
    private ProgressDialog progressDialog;

    /**
     * Reassigned by every update, upload and delete. onDestroy cancels whichever request was
     * assigned last, and every upload by its tag.
     */
    private StringRequest request;

    /**
     * The options menu must be enabled here so onCreateOptionsMenu runs and supplies the check and
     * delete items.
     */
    public MyListPpobFragment2() {

        setHasOptionsMenu(true);
    }

    /**
     * Saves the form. The item stays disabled while a save is in flight and is turned back on here
     * only when validation, the network check or the login check fails; otherwise the request
     * callbacks in updateList decide.
     */
    private void submitForm(final MenuItem item) {

        // Disabling first stops a second tap from sending a duplicate update while this one is
        // pending.
        item.setEnabled(false);

        // Validation runs before the network and login checks, so field errors show even when
        // offline.
        if (validateForm()) {

            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {

                    String name = views.listName.getText().toString();
                    String description = views.listDescription.getText().toString();
                    boolean purchasable = views.listPurchasable.isChecked();
                    String priceText = views.listPrice.getText().toString();
                    // An empty price field becomes 0, and "1500" becomes 1500. validateForm only
                    // requires a price when the box is checked, so an unpurchasable entry may
                    // arrive here with an empty field.
                    long price = priceText.length() > 0 ? Long.parseLong(priceText) : 0;

                    draft.title = name;
                    draft.content = description;
                    draft.purchasable = purchasable;
                    draft.price = price;

                    // The category and location are stored locally before the request is sent,
                    // whatever the server answers.
                    session.saveCategory(draft);
                    session.saveLocation(draft);

                    // The return skips the re-enable below; from here on the item is re-enabled
                    // only by updateList's failure paths.
                    updateList(item);
                    return;
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }

        }

        // Reached only when validation, the network check or the login check failed, so the user
        // can try again.
        item.setEnabled(true);
    }

    /**
     * Uploads the image in slot position for the entry that the server returned as viewUid and
     * title. Success, a server error flag, a bad JSON reply and a network error all clear that
     * slot's imageUploading flag and call finishIfDone, so every upload that ends counts as done
     * for closing the screen.
     */
    private void uploadImage(final MenuItem item, final String viewUid, final String title, final int position) {

        // The dialog is shown before the first upload and is not cancelable; finishIfDone later
        // dismisses it.
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean error = jsonResponse.getBoolean(AppUtils.KEY_ERROR);

                    if (error) {
                        String errorMsg = jsonResponse.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, errorMsg));
                        item.setEnabled(true);
                    }
                    // The slot is marked done even when the server reported an error, so the
                    // remaining uploads can still close the screen.
                    draft.imageUploading[position] = false;
                    finishIfDone();

                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                    draft.imageUploading[position] = false;
                    finishIfDone();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
                draft.imageUploading[position] = false;
                finishIfDone();
            }
        };

        // The image is read inside getParams, which Volley calls when it builds the request body,
        // not when uploadImage runs. The slot's URI must therefore still be in the draft at that
        // moment.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE, success, error) {
            @Override
            protected Map<String, String> getParams() {

                // The extension comes from the file path. For a path ending in "cropped.jpg" it is
                // "jpg", which becomes both the encoding type and the image_type parameter.
                Uri fileUri = Uri.fromFile(new File(draft.imageUris[position].getPath()));
                // getFileExtensionFromUrl returns an empty string when the path has no extension.
                String imageType = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());

                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), draft.imageUris [position]);
                    bitmap = AppUtils.resizeBitmap(bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If decoding threw IOException, bitmap is still null when it reaches the encoder.
                String imageData = AppUtils.encodeBitmap(bitmap, imageType);

                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("title", title);
                params.put("view_uid", viewUid);
                params.put("image", imageData);
                params.put("image_type", imageType);
                // The slot number tells the server which image this is; slot 2 is sent as "2".
                params.put("position", String.valueOf(position));
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Each upload is queued under the tag "save_my_list_image". The request field keeps only
        // the last one, so earlier uploads can be reached only through that tag.
        AppController.getInstance().addShortRetryRequest(request, "save_my_list_image");
    }

    /**
     * Runs on every onCreateView because each new view needs its own listeners. It also creates a
     * new PrefsStore and ProgressDialog each time, replacing the ones from the previous view.
     */
    private void setupListeners() {

        // With any other host activity the draft field keeps its previous value, which is null on
        // a fresh instance.
        if (getActivity() instanceof MyListActivity) {
            draft = ((MyListActivity) getActivity()).getList();
        }

        // session must be set before populateForm, which hands it to the image adapter, and before
        // any menu action.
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

        // A new dialog per view, tied to the current activity; finishIfDone and showProgress use
        // whichever one was created last.
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it while uploads are pending and leave
        // finishIfDone waiting.
        progressDialog.setCancelable(false);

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

        // Each watcher clears its field's error as soon as the text changes. For the category and
        // sub-category fields the text is set by refreshCategoryLabels, so choosing a value in a
        // picker clears the error shown by validateForm.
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

        AppUtils.styleButton(getContext(), views.listCategoryButton);
        AppUtils.styleButton(getContext(), views.listSubCategoryButton);
    }

    /**
     * Posts the draft to the update endpoint. A reply with error false and a "list" object starts
     * one upload per filled image slot, while a reply with error false and no list closes the
     * screen at once. A server error shows its message and re-enables the item; a parse or network
     * error only re-enables it.
     */
    private void updateList(final MenuItem item) {

        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "update_my_list_ppob", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean error = jsonResponse.getBoolean(AppUtils.KEY_ERROR);

                    // The view_uid and title come from the server's reply, not from the draft, and
                    // are sent with every image upload.
                    if (!error) {
                        if (!jsonResponse.isNull("list")) {
                            JSONObject list = jsonResponse.getJSONObject("list");
                            String viewUid = list.getString("view_uid");
                            String title = list.getString("title");

                            // Fresh flags on every save.
                            draft.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];

                            // Flags are set before each upload starts, so finishIfDone never sees
                            // the whole set cleared while an earlier upload is still pending. For
                            // example, with slots 0 and 2 filled, both flags are true until both
                            // replies arrive.
                            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                if (null != draft.imageUris[i]) {

                                    draft.imageUploading[i] = true;

                                    uploadImage(item, viewUid, title, i);

                                } else {
                                    draft.imageUploading[i] = false;
                                }
                            }
                            // When no slot holds a URI, no upload ran and the dialog never showed,
                            // so finishIfDone closes the screen right away; otherwise it returns
                            // and waits for the upload callbacks.
                            finishIfDone();
                        } else {
                            // With no "list" in the reply there is nothing to upload images
                            // against, so the screen closes as saved.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // The server's message is shown to the user as it is.
                        String errorMsg = jsonResponse.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "update_my_list_ppob", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        };

        // A network failure only re-enables the item; nothing is shown to the user, and the draft
        // keeps the values written in submitForm.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "update_my_list_ppob", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        };

        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_MY_LIST_PPOB, success, error) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", draft.componentViewUid);
                params.put("view_uid", draft.viewUid);
                params.put("title", draft.title);
                params.put("content", draft.content);
                // categoryIndex is a position in AppUtils.Category.values(). Index 2 sends the id
                // of the third category, not the number 2. validateForm has already rejected -1.
                params.put("category_id", String.valueOf(AppUtils.Category.values()[draft.categoryIndex].getId()));
                // subCategoryIndex indexes the sub-category array of the chosen category. For
                // category 2 and sub-category 0 this sends
                // values()[2].getSubCategories()[0].getId().
                params.put("sub_category_id", String.valueOf(AppUtils.Category.values()[draft.categoryIndex].getSubCategories()[draft.subCategoryIndex].getId()));
                params.put("purchasable", draft.purchasable ? "1" : "0");
                params.put("price", String.valueOf(draft.price));
                // Both change flags are sent only when set; when they are false the keys are left
                // out rather than sent as "0".
                if (draft.changeComponentViewUid) {
                    params.put("change_component_view_uid", "1");
                }
                // parent_view_uid goes with the change flag only when the draft has one, so the
                // change flag can be sent without a parent id.
                if (draft.changeParentViewUid) {
                    params.put("change_parent_view_uid", "1");
                    if (draft.parentViewUid != null)
                        params.put("parent_view_uid", draft.parentViewUid);
                }
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "update_my_list_ppob");
    }

    /**
     * Copies the draft into the fields. onCreateView calls it only once per fragment instance,
     * guarded by needsInit.
     */
    private void populateForm() {

        views.listName.setText(draft.title);
        views.listDescription.setText(draft.content);
        views.listPrice.setText(String.valueOf(draft.price));
        views.listPurchasable.setChecked(draft.purchasable);

        // The adapter receives the request reference held at this moment. Later assignments to the
        // field are not seen by it, because Java passes the reference by value.
        imageAdapter = new ImageListAdapter(getContext(), draft, this, request, session);
        views.imagePager.setAdapter(imageAdapter);
    }

    /**
     * Checks the network and login before asking; only the dialog's Yes button sends the delete,
     * and Cancel does nothing.
     */
    private void confirmDelete(final MenuItem item) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                // The item is not disabled here; deleteList disables it only once the user
                // confirms.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteList(item);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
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
     * Posts a delete for the draft's component and view ids. Success closes the screen with
     * RESULT_OK; a server error shows its message, and every failure re-enables the item.
     */
    private void deleteList(final MenuItem item) {

        // Keeps a second tap from sending a duplicate delete while this one is pending.
        item.setEnabled(false);

        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "delete_list", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean errorValue = jsonResponse.getBoolean(AppUtils.KEY_ERROR);

                    // The activity sees RESULT_OK for both a delete and a save, so it cannot tell
                    // them apart from the result code.
                    if (!errorValue) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jsonResponse.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "delete_list", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "delete_list", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        };

        // The delete overwrites the request field, so onDestroy cancels the delete rather than any
        // earlier update.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_DELETE_LIST, success, error) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", draft.componentViewUid);
                params.put("view_uid", draft.viewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "delete_list");
    }

    /**
     * Shows the names for the draft's category indexes, where -1 means none is chosen and clears
     * the field. It runs on every onResume, so the labels follow whatever the pickers left in the
     * draft.
     */
    private void refreshCategoryLabels() {
        // Setting the text fires the watchers, which clear the category error set by validateForm.
        if (draft.categoryIndex != -1) {
            views.listCategory.setText(AppUtils.Category.values()[draft.categoryIndex].getName());
        } else {
            views.listCategory.setText(null);
        }
        if (draft.subCategoryIndex != -1) {
            // Looks up the sub-category through the chosen category's index, so the two indexes
            // are read as a pair.
            views.listSubCategory.setText(AppUtils.Category.values()[draft.categoryIndex].getSubCategories()[draft.subCategoryIndex].getName());
        } else {
            views.listSubCategory.setText(null);
        }

        // Resetting the adapter makes the pager redraw from the draft's current image URIs.
        views.imagePager.setAdapter(imageAdapter);
    }

    /**
     * Opens the category picker in place of this form. The back stack entry returns the user here,
     * where onResume refreshes the labels.
     */
    private void openCategoryPicker() {

        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction fragmentTransaction = getActivity()
                .getSupportFragmentManager()
                .beginTransaction();

        CategoryFragment nextFragment = new CategoryFragment();
        fragmentTransaction.setCustomAnimations(
                R.anim.my_list_animation_enter,
                R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back,
                R.anim.my_list_animation_enter_back);
        fragmentTransaction.replace(R.id.container, nextFragment);
        // Without this entry Back would leave the activity instead of returning to the form.
        fragmentTransaction.addToBackStack(nextFragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Opens the sub-category picker only after a category is chosen, because sub-categories are
     * read from the chosen category.
     */
    private void openSubCategoryPicker() {

        AppUtils.hideKeyboard(getActivity());

        // -1 means no category is chosen; the user gets a toast and stays on the form.
        if (draft.categoryIndex != -1) {
            FragmentTransaction fragmentTransaction = getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();

            SubCategoryFragment nextFragment = new SubCategoryFragment();
            fragmentTransaction.setCustomAnimations(
                    R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back);
            fragmentTransaction.replace(R.id.container, nextFragment);
            fragmentTransaction.addToBackStack(nextFragment.getClass().getName());
            fragmentTransaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_category, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once, and
     * returns false if any check fails. Image slots are not checked here.
     */
    private boolean validateForm() {

        String formMsgEmpty = getString(R.string.form_error_empty);
        String formMsgMinLength = getString(R.string.form_error_min_length);
        boolean valid = true;

        String nameLabel = getString(R.string.my_list_form_ppob_name);
        int nameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty field gets the empty message; otherwise length is compared with the minimum
        // from resources. With a minimum of 5, "abc" (length 3) gets the min-length message, which
        // is formatted with the label and 5.
        if (views.listName.length() == 0) {
            views.listNameLayout.setError(String.format(formMsgEmpty, nameLabel));
            valid = false;
        } else if (views.listName.length() < nameMinLength) {
            views.listNameLayout.setError(String.format(formMsgMinLength, nameLabel, nameMinLength));
            valid = false;
        }

        String descriptionLabel = getString(R.string.my_list_form_ppob_description);
        int descriptionMinLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
        if (views.listDescription.length() == 0) {
            views.listDescriptionLayout.setError(String.format(formMsgEmpty, descriptionLabel));
            valid = false;
        } else if (views.listDescription.length() < descriptionMinLength) {
            views.listDescriptionLayout.setError(String.format(formMsgMinLength, descriptionLabel, descriptionMinLength));
            valid = false;
        }

        String categoryLabel = getString(R.string.my_list_form_ppob_category);
        if (draft.categoryIndex == -1) {
            views.listCategoryLayout.setError(String.format(formMsgEmpty, categoryLabel));
            valid = false;
        }

        String subCategoryLabel = getString(R.string.my_list_form_ppob_sub_category);
        // Only the sub-category index is checked, not whether it fits the chosen category.
        if (draft.subCategoryIndex == -1) {
            views.listSubCategoryLayout.setError(String.format(formMsgEmpty, subCategoryLabel));
            valid = false;
        }

        // The price is required only when the entry is purchasable; any other value in the field
        // is accepted as text and parsed in submitForm.
        boolean purchasable = views.listPurchasable.isChecked();
        if (purchasable) {
            String priceLabel = getString(R.string.my_list_form_ppob_price);
            if (views.listPrice.length() == 0) {
                views.listPriceLayout.setError(String.format(formMsgEmpty, priceLabel));
                valid = false;
            }
        }

        return valid;
    }

    // Closes the form once no image upload is pending any more.
    private void finishIfDone() {

        // The dialog is showing only after at least one upload started, so when it is hidden the
        // check is skipped and the screen closes at once. This is how a save with no images ends.
        if (progressDialog.isShowing()) {
            boolean stop = true;

            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                if (draft.imageUploading[i]) {
                    stop = false;
                }
            }
            if (!stop) {
                return;
            }
        }

        // Reached once every imageUploading flag is false, or when the dialog was not showing at
        // all.
        progressDialog.dismiss();

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Guards against calling show a second time when several uploads start in one save.
     */
    private void showProgress() {

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The image adapter calls this through BaseFormFragment before starting the cropper, so the
     * crop result lands in the right slot.
     */
    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // result of the image cropper
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {

                // Replaces that slot's URI in the draft; uploadImage reads it only on the next
                // save.
                draft.imageUris[imageIndex] = result.getUri();

                // Setting the same adapter again makes the pager redraw with the new image.
                views.imagePager.setAdapter(imageAdapter);

                // Only slot 0 clears the image error label; filling other slots leaves it as it
                // was.
                if (imageIndex == 0) {
                    views.imageError.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(AppUtils.LOG_TAG, error.getMessage());
            }
        }
    }

    /**
     * A newly created instance must load the draft into its first view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        needsInit = true;
    }

    /**
     * Reads session, which setupListeners sets in onCreateView, so this depends on the menu being
     * created after the view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(session.isPremiumIconEnabled() ? R.menu.check_del_black : R.menu.check_del, menu);
    }

    /**
     * Builds a new FormViews on each call and attaches it to the root view as its tag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_ppob, container, false);
        views = new FormViews(rootView);
        rootView.setTag(views);

        // Listeners, session and the dialog are set up before populateForm, which passes session
        // to the adapter.
        setupListeners();

        // Runs once per fragment instance: the first view loads the draft, and views rebuilt after
        // a picker returns keep their fields.
        if (needsInit) {
            needsInit = false;

            populateForm();
            refreshCategoryLabels();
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

        // Reset so that an instance reused after destruction loads the draft into its next view.
        needsInit = true;
    }

    /**
     * Hides the keyboard before each action so the toast or dialog that follows is not covered.
     * The super result is returned whether or not an item here matched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.check) {
            AppUtils.hideKeyboard(getActivity());

            submitForm(item);
        } else if (id == R.id.delete) {
            AppUtils.hideKeyboard(getActivity());

            confirmDelete(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onResume also runs when a picker pops off the back stack, so the category labels pick up the
     * new selection here.
     */
    @Override
    public void onResume() {

        super.onResume();

        refreshCategoryLabels();
    }

    /**
     * Saves the scroll offset of the form so a rebuilt view can return to the same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an {x, y} pair, which onViewStateRestored reads back in that order.
        final int[] position = new int[]{views.scrollView.getScrollX(), views.scrollView.getScrollY()};
        outState.putIntArray("SCROLL_POSITION", position);
    }

    /**
     * Restores the saved scroll offset, if there is one, after the view state has been restored.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray("SCROLL_POSITION");
            // The scroll is posted so it runs after the next layout pass; before layout the
            // content has no height, and scrollTo would have nothing to move.
            if (position != null)
                views.scrollView.post(new Runnable() {
                    public void run() {
                        views.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    /**
     * Holds every view of the form, looked up once per inflated layout, so the listeners and
     * validation do not repeat findViewById.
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
        public final TextInputEditText listPrice;
        public final TextInputLayout listPriceLayout;


        /**
         * Each lookup casts to the type the form expects; the ids must belong to
         * fragment_my_list_ppob.
         */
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
            listPrice = (TextInputEditText) rootView.findViewById(R.id.list_price);
            listPriceLayout = (TextInputLayout) rootView.findViewById(R.id.list_price_layout);
        }
    }
}
