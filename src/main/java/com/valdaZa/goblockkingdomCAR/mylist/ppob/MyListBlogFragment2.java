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
import android.widget.EditText;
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

import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.LOG_TAG;
import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.KEY_APP_VIEW_UID;
import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.KEY_LANGUAGE;
import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.KEY_MESSAGE;
import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.KEY_ERROR;
import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.KEY_TOKEN;
import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.LOG_ERROR;
import static com.valdaZa.goblockkingdomCAR.hlp.AppUtils.LOG_RESPONSE;

public class MyListBlogFragment2 extends BaseFormFragment {

    private static final String TAG = MyListBlogFragment2.class.getSimpleName();

    private MyListDraft formState;

    private ImageListAdapter imageAdapter;

    private PrefsStore session;

    private ProgressDialog progressDialog;

    private ViewHolder holder;

    private int imageIndex;

    private boolean needsBind;

    private StringRequest request;

    private View rootView;


    public MyListBlogFragment2() {
        // Required empty public constructor
        setHasOptionsMenu(true);
        // true means the next onCreateView fills the form from formState, and false means the
        // views keep their own restored text.
        needsBind = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        Set as true cause by the onDestroy() method of the fragment
         */
        needsBind = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(session.isPremiumIconEnabled() ? R.menu.check_del_black : R.menu.check_del, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_blog, container, false);
        holder = new ViewHolder(rootView);
        rootView.setTag(holder);

        // Must run first: it assigns formState and session, which populateForm and the adapter
        // use.
        bindListeners();
        /*
        Fill the form only once (onCreate() method)
        to avoid re-populate the form with past fragment state
        while back navigation from child fragments
         */
        if (needsBind) {
            // Set to false to permit the form restore when onResume() method is called
            needsBind = false;
            // populateForm must run before refreshSelections, because it creates imageAdapter,
            // which refreshSelections sets on the pager.
            populateForm();
            refreshSelections();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelled when the screen is destroyed, not when it stops, so a save or upload that
        // finishes while the user is away still closes the screen. BaseFormFragment cancels
        // every image upload, not only the request the field holds last.
        if (request != null) request.cancel();
        super.onDestroy();
        /*
        Set as true in order to populate the fragment
        on next open without the saved state
         */
        needsBind = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.check) {
            AppUtils.hideKeyboard(getActivity());
            submit(item);
        } else if (id == R.id.delete) {
            AppUtils.hideKeyboard(getActivity());
            confirmDelete(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        /*
        Restore the category and the sub category values
        when the fragment is resumed after returning
        from the child fragments navigation
         */
        refreshSelections();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as {x, y}; onViewStateRestored reads the same key and order.
        outState.putIntArray("SCROLL_POSITION", new int[]{
                holder.scrollView.getScrollX(), holder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray("SCROLL_POSITION");
            if (scrollPosition != null) {
                // Posted so the scroll runs after the pending layout; before layout the ScrollView
                // has no content height to scroll within.
                holder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }


    @Override
    public void setImageIndex(int index) {
        imageIndex = index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // imageIndex is the slot last reported through setImageIndex, so the cropped
                // image replaces that slot.
                formState.imageUris[imageIndex] = result.getUri();
                // Setting the adapter again makes the pager redraw with the new image.
                holder.imagePager.setAdapter(imageAdapter);
                // Only slot 0 clears the image error, so that slot is the one the error refers to.
                if (imageIndex == 0) holder.imageError.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(LOG_TAG, error.getMessage());
            }
        }
    }


    /**
     * Also assigns formState and session, which the rest of the fragment reads. formState stays
     * null when the host is not MyListActivity.
     */
    private void bindListeners() {
        if (getActivity() instanceof MyListActivity) {
            formState = ((MyListActivity) getActivity()).getList();
        }

        // Created anew on each view creation, since this runs from onCreateView.
        session = new PrefsStore(getActivity());

        holder.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategoryPicker();
            }
        });

        holder.subCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubCategoryPicker();
            }
        });

        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so only dismissIfDone closes it.
        progressDialog.setCancelable(false);

        // Remove error text when the user start to insert text
        holder.listName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable editable) {
                holder.listNameLayout.setErrorEnabled(false);
            }
        });

        // Remove error text when the user start to insert text
        holder.description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable editable) {
                holder.descriptionError.setVisibility(View.GONE);
            }
        });

        // Remove error text when the user start to insert text
        holder.categoryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s) {
                holder.categoryLayout.setErrorEnabled(false);
            }
        });

        // Remove error text when the user start to insert text
        holder.subCategoryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s) {
                holder.subCategoryLayout.setErrorEnabled(false);
            }
        });

        AppUtils.styleButton(getContext(), holder.categoryButton);
        AppUtils.styleButton(getContext(), holder.subCategoryButton);
    }

    /**
     * Network and login are checked before the dialog opens, so the user is never asked to confirm
     * a delete that cannot be sent.
     */
    private void confirmDelete(final MenuItem item) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Setup the alert dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.my_list_delete_confirmation_title))
                .setMessage(getString(R.string.my_list_delete_confirmation_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteList(item);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(AppUtils.createDialogShowListener(getContext(), dialog));
        dialog.show();
    }

    /**
     * The item is re-enabled only on failure; success finishes the activity with RESULT_OK.
     */
    private void deleteList(final MenuItem item) {
        // Disable the button when clicked
        item.setEnabled(false);

        String REQUEST_TAG = "delete_list";
        request = new StringRequest(Request.Method.POST, AppUtils.URL_DELETE_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", REQUEST_TAG, LOG_RESPONSE, response));
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (!obj.getBoolean(KEY_ERROR)) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = obj.getString(KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", REQUEST_TAG,
                                        LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage,
                                        Toast.LENGTH_SHORT).show();
                                // Re-enable the button if any error occur
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Re-enable the button if any error occur
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", REQUEST_TAG, LOG_ERROR, error.getMessage()));
                // Re-enable the button if any error occur
                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(KEY_TOKEN, session.getUserToken());
                params.put(KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // The list is identified by both its component and its view uid, the same pair
                // sent when updating it.
                params.put("component_view_uid", formState.componentViewUid);
                params.put("view_uid", formState.viewUid);
                params.put(KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, REQUEST_TAG);
    }

    private void openCategoryPicker() {
        // Hide the soft keyboard if visible
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Create a new Fragment to be placed in the activity layout
        CategoryFragment fragment = new CategoryFragment();

        /*
        Defines how should the transaction be animated
        if not set the fragment will be immediately displayed
        instead of appearing slowly on the screen.
        This is best done before calling transaction.commit().
         */
        transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        // Replace whatever is in the fragment_container view with this fragment,
        transaction.replace(R.id.container, fragment);

        // Add the transaction to the back stack so the user can navigate back
        transaction.addToBackStack(fragment.getClass().getName());

        // Commit the transaction
        transaction.commit();
    }

    private void openSubCategoryPicker() {
        // Hide the soft keyboard if visible
        AppUtils.hideKeyboard(getActivity());

        // Block sub category selection if a category is not already picked
        boolean isCategoryPicked = formState.categoryIndex != -1;
        // -1 means no category chosen yet. Without this guard, the sub category list would have no
        // parent category to index into.
        if (!isCategoryPicked) {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_category,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Create a new Fragment to be placed in the activity layout
        SubCategoryFragment fragment = new SubCategoryFragment();

        /*
        Defines how should the transaction be animated
        if not set the fragment will be immediately displayed
        instead of appearing slowly on the screen.
        This is best done before calling transaction.commit().
         */
        transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        // Replace whatever is in the fragment_container view with this fragment,
        transaction.replace(R.id.container, fragment);

        // Add the transaction to the back stack so the user can navigate back
        transaction.addToBackStack(fragment.getClass().getName());

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Runs on every resume, so picks made in the child fragments show without another
     * populateForm. The text is cleared when nothing is picked.
     */
    private void refreshSelections() {
        // Overwrite previous texts with the new category and sub category
        boolean isCategoryPicked = formState.categoryIndex != -1;
        if (isCategoryPicked) {
            holder.categoryInput.setText(
                    AppUtils.Category.values()[formState.categoryIndex].getName());
        } else {
            holder.categoryInput.setText(null);
        }

        boolean isSubCategoryPicked = formState.subCategoryIndex != -1;
        if (isSubCategoryPicked) {
            // The sub category is looked up inside the picked category. This needs categoryIndex
            // != -1 whenever subCategoryIndex != -1, which openSubCategoryPicker keeps by refusing
            // to open until a category is picked.
            holder.subCategoryInput.setText(
                    AppUtils.Category.values()[formState.categoryIndex]
                            .getSubCategories()[formState.subCategoryIndex].getName());
        } else {
            holder.subCategoryInput.setText(null);
        }

        /*
        Set again the images and the text value (cause they were lost in the child fragment state)
         */
        holder.imagePager.setAdapter(imageAdapter);
    }

    /**
     * The menu item stays disabled from here until a request fails. It is enabled again at once on
     * every path where nothing is sent.
     */
    private void submit(final MenuItem item) {
        // Disable the button when clicked
        item.setEnabled(false);

        /*
        Validate the user input before submit
         */
        if (validateForm()) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getContext(), R.string.no_connection_error,
                        Toast.LENGTH_SHORT).show();
            } else if (!session.isLoggedIn()) {
                Toast.makeText(getContext(), R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();
            } else {
                // Copy the title and the description from the form into the list state
                String newTitle = holder.listName.getText().toString();
                String newContent = holder.description.getText().toString();
                formState.title = newTitle;
                formState.content = newContent;

                updateBlog(item);
                /*
                Return this method call to prevent enable the button too early
                if there is a success response
                 */
                return;
            }
        }
        // Re-enable the button if any error occur
        item.setEnabled(true);
    }

    private void updateBlog(final MenuItem item) {
        String REQUEST_TAG = "update_my_list_blog";
        request = new StringRequest(Request.Method.POST, AppUtils.UPDATE_MY_LIST_BLOG_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", REQUEST_TAG, LOG_RESPONSE, response));
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (!obj.getBoolean(KEY_ERROR)) {
                                if (!obj.isNull("list")) {
                                    // From serialized JSON data
                                    JSONObject list = obj.getJSONObject("list");
                                    String viewUid = list.getString("view_uid");
                                    String title = list.getString("title");

                                    // A true flag marks an upload still pending for that slot.
                                    // Each upload callback clears its flag, whether it succeeded
                                    // or failed, so all five slots end up false.
                                    formState.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];
                                    for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                        // Only slots with a chosen image are uploaded, and each
                                        // one sends its own request with its slot number as
                                        // "position".
                                        if (formState.imageUris[i] != null) {
                                            formState.imageUploading[i] = true;
                                            // Each call overwrites the request field, so after
                                            // this loop the field holds only the last upload.
                                            uploadImage(item, viewUid, title, i);
                                        } else {
                                            formState.imageUploading[i] = false;
                                        }
                                    }

                                    // Check once if should be dismissed
                                    dismissIfDone();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMessage = obj.getString(KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", REQUEST_TAG,
                                        LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage,
                                        Toast.LENGTH_SHORT).show();
                                // Re-enable the button if any error occur
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Re-enable the button if any error occur
                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", REQUEST_TAG, LOG_ERROR, error.getMessage()));
                // Re-enable the button if any error occur
                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(KEY_TOKEN, session.getUserToken());
                params.put(KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formState.componentViewUid);
                params.put("view_uid", formState.viewUid);
                params.put("title", formState.title);
                params.put("content", formState.content);
                // Both indices are known to be non-negative here, because submit only sends after
                // validateForm has rejected -1 for either.
                AppUtils.Category category = AppUtils.Category.values()[formState.categoryIndex];
                params.put("category_id", String.valueOf(category.getId()));
                params.put("sub_category_id", String.valueOf(
                        category.getSubCategories()[formState.subCategoryIndex].getId()));
                // Add "change_component_view_uid = 1" if the component view uid has changed
                if (formState.changeComponentViewUid) {
                    params.put("change_component_view_uid", "1");
                }
                // Add "change_parent_view_uid = 1" if the parent view uid has changed
                if (formState.changeParentViewUid) {
                    params.put("change_parent_view_uid", "1");
                    // and a value for "parent_view_uid" if is not null
                    if (formState.parentViewUid != null) {
                        params.put("parent_view_uid", formState.parentViewUid);
                    }
                }
                params.put(KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, REQUEST_TAG);
    }

    private void uploadImage(final MenuItem item, final String viewUid,
                             final String title, final int position) {
        // The message is the same for every slot, so the dialog does not say which image is
        // uploading.
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        String REQUEST_TAG = "save_my_list_image";
        request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", REQUEST_TAG, LOG_RESPONSE, response));
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getBoolean(KEY_ERROR)) {
                                String errorMessage = obj.getString(KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", REQUEST_TAG,
                                        LOG_ERROR, errorMessage));
                                // Re-enable the button if any error occur
                                item.setEnabled(true);
                            }
                            // Anyway set the upload state and check if should be dismissed
                            formState.imageUploading[position] = false;
                            dismissIfDone();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Re-enable the button anyway
                            item.setEnabled(true);
                            // Anyway set the upload state and check if should be dismissed
                            formState.imageUploading[position] = false;
                            dismissIfDone();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", REQUEST_TAG, LOG_ERROR, error.getMessage()));
                // Re-enable the button anyway
                item.setEnabled(true);
                // Anyway set the upload state and check if should be dismissed
                formState.imageUploading[position] = false;
                dismissIfDone();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Get the image file extension
                String imageExtension = MimeTypeMap.getFileExtensionFromUrl(
                        Uri.fromFile(new File(formState.imageUris[position].getPath())).toString());
                // Get the encoded image string
                Bitmap bitmap = null;
                // Loading and resizing run on Volley's thread inside getParams. If getBitmap
                // throws, bitmap stays null and that null is passed to encodeBitmap.
                try {
                    bitmap = MediaStore.Images.Media
                            .getBitmap(getActivity().getContentResolver(), formState.imageUris[position]);
                    // Resize the bitmap
                    bitmap = AppUtils.resizeBitmap(bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Encode the image
                String encodedImage = AppUtils.encodeBitmap(bitmap, imageExtension);

                Map<String, String> params = new HashMap<>();
                params.put(KEY_TOKEN, session.getUserToken());
                params.put(KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("title", title);
                params.put("view_uid", viewUid);
                params.put("image", encodedImage);
                params.put("image_type", imageExtension);
                params.put("position", String.valueOf(position));
                params.put(KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, REQUEST_TAG);
    }

    /**
     * Guarded because uploadImage calls this once per image, and only the first call should show
     * the dialog.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Finishes with RESULT_OK once no slot is pending. For example, with images in slots 0 and 2
     * both flags start true; the first callback clears one and returns here, and the second clears
     * the other and finishes. Failed uploads also clear their flag, so the activity still finishes
     * with RESULT_OK.
     */
    private void dismissIfDone() {
        // While uploads are shown as running, wait until every image is done
        if (progressDialog.isShowing()) {
            boolean areDone = true;
            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                if (formState.imageUploading[i]) {
                    areDone = false;
                }
            }
            if (!areDone) {
                return;
            }
        }

        progressDialog.dismiss();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Every field is checked without stopping at the first failure, so all errors show at once.
     * Each check writes its error into the form as a side effect.
     */
    private boolean validateForm() {
        String emptyError = getString(R.string.form_error_empty);
        String minLengthError = getString(R.string.form_error_min_length);

        boolean isValid = true;

        // Get and validate the list name value
        String listName = getString(R.string.my_list_form_blog_name);
        int listNameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Length is the raw character count, so whitespace counts toward the minimum.
        if (holder.listName.length() == 0) {
            // If the list name is empty, ask to the user to enter it
            holder.listNameLayout.setError(String.format(emptyError, listName));
            isValid = false;
        } else if (holder.listName.length() < listNameMinLength) {
            // If the list name is less than N characters long, ask to the user to enter a valid one
            holder.listNameLayout.setError(String.format(minLengthError,
                    listName, listNameMinLength));
            isValid = false;
        }

        // Get and validate the description value
        String description = getString(R.string.my_list_form_blog_description);
        int descriptionMinLength = getResources()
                .getInteger(R.integer.my_list_form_blog_description_min_length);
        if (holder.description.length() == 0) {
            // If the description is empty, ask to the user to enter it
            holder.descriptionError.setText(String.format(emptyError, description));
            holder.descriptionError.setVisibility(View.VISIBLE);
            isValid = false;
        } else if (holder.description.length() < descriptionMinLength) {
            // If the description is less than N characters long,
            // ask to the user to enter a valid one
            holder.descriptionError.setText(String.format(minLengthError, description,
                    descriptionMinLength));
            holder.descriptionError.setVisibility(View.VISIBLE);
            isValid = false;
        }

        // Validate the category
        String category = getString(R.string.my_list_form_blog_category);
        // -1 is the "nothing picked" value for both category indices.
        if (formState.categoryIndex == -1) {
            // If the category is empty, ask to the user to select one
            holder.categoryLayout.setError(String.format(emptyError, category));
            isValid = false;
        }

        // Validate the sub category
        String subCategory = getString(R.string.my_list_form_blog_sub_category);
        if (formState.subCategoryIndex == -1) {
            // If the sub category is empty, ask to the user to select one
            holder.subCategoryLayout.setError(String.format(emptyError, subCategory));
            isValid = false;
        }

        return isValid;
    }

    /**
     * Called only while needsBind is true. It copies the title and content into the views and
     * creates the single adapter that holds this fragment as the image-selection callback.
     */
    private void populateForm() {
        // Restore the previous form state
        holder.listName.setText(formState.title);
        holder.description.setText(formState.content);

        /*
        Initialize an adapter for the image views
         */
        imageAdapter = new ImageListAdapter(getContext(), formState, this, request, session);
        holder.imagePager.setAdapter(imageAdapter);
    }


    /**
     * Holds the views of fragment_my_list_blog, looked up once per inflated view and stored as the
     * root view's tag.
     */
    public static class ViewHolder {

        public final TextInputEditText categoryInput;
        public final TextView imageError;
        public final TextView descriptionError;
        public final Button subCategoryButton;
        public final TextInputEditText listName;
        public final EditText description;
        public final TextInputLayout listNameLayout;
        public final TextInputLayout categoryLayout;
        public final TextInputLayout subCategoryLayout;
        public final TextInputEditText subCategoryInput;
        public final Button categoryButton;
        public final ScrollView scrollView;
        public final ViewPager imagePager;


        public ViewHolder(View root) {
            scrollView = root.findViewById(R.id.scroll_view);
            imagePager = root.findViewById(R.id.image_pager);
            imageError = root.findViewById(R.id.image_error);
            listName = root.findViewById(R.id.list_name);
            listNameLayout = root.findViewById(R.id.list_name_layout);
            categoryButton = root.findViewById(R.id.list_category_button);
            categoryInput = root.findViewById(R.id.list_category);
            categoryLayout = root.findViewById(R.id.list_category_layout);
            subCategoryButton = root.findViewById(R.id.list_sub_category_button);
            subCategoryInput = root.findViewById(R.id.list_sub_category);
            subCategoryLayout = root.findViewById(R.id.list_sub_category_layout);
            description = root.findViewById(R.id.list_description);
            descriptionError = root.findViewById(R.id.description_error);
        }

    }

}
