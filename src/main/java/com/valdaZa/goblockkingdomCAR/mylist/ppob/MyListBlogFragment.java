/*
 * Collects a blog entry's title, description, category, sub-category and cropped images into a
 * MyListDraft taken from the host activity, then posts it to the server. Tapping the check menu
 * item validates the form and checks network and login, then createBlog posts the text fields.
 * When the reply carries a "list" object, one uploadImage request starts per filled image slot,
 * each tracked by a flag in draft.imageUploading, and finishIfDone closes the activity with
 * RESULT_OK once no flag is left. Category and sub-category are picked in fragments that replace
 * this one on the back stack, and onResume reads the chosen indices back from the draft. A cropped
 * image comes back through onActivityResult into the slot recorded by setImageIndex.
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

public class MyListBlogFragment extends BaseFormFragment {
    private static final String TAG = MyListBlogFragment.class.getSimpleName();

    /**
     * Set true in onCreate and onDestroy and cleared by the first onCreateView after that, so that
     * view creation fills the category fields from the draft once. onResume refreshes them again
     * in any case.
     */
    private boolean needsInit = true;
    /**
     * Taken from MyListActivity in setupViews, so any value written to that activity's list
     * object, such as the category indices, is seen here on the next refresh.
     */
    private MyListDraft draft;
    private BlogFormViews views;
    private View rootView;
    private ImageListAdapter imageAdapter;
    /**
     * Set by setImageIndex before a crop is started, and read in onActivityResult to choose which
     * imageUris entry gets the cropped Uri. It is not put into the saved instance state.
     */
    private int pendingImageIndex;
    /**
     * Holds whichever request was built last. Each createBlog and uploadImage call overwrites it,
     * so when several images upload, only the last one is referenced here.
     */
    private StringRequest request;
    /**
     * Made non-cancelable in setupViews. finishIfDone also uses whether it is showing to tell an
     * upload batch apart from a save that started no uploads.
     */
    private ProgressDialog progressDialog;
    private PrefsStore session;

    /**
     * Without this flag the fragment never gets onCreateOptionsMenu, so the check item would not
     * appear.
     */
    public MyListBlogFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The item is disabled first so a second tap cannot start a second submission. Every path that
     * does not reach createBlog (invalid form, no network, not logged in) falls through and
     * re-enables it. On the createBlog path it stays disabled until a response handler re-enables
     * it or the activity finishes.
     */
    private void submitBlog(final MenuItem item) {
        item.setEnabled(false);

        if (validateForm()) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT)
                        .show();
            } else if (!session.isLoggedIn()) {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            } else {
                // createBlog's getParams reads draft.title and draft.content rather than the
                // views, so the text must be copied here before the request is built.
                draft.title = views.listName.getText().toString();
                draft.content = views.listDescription.getText().toString();
                createBlog(item);
                return;
            }
        }

        item.setEnabled(true);
    }

    /**
     * Sends one image slot to the save-image endpoint, tagged with the view_uid and title from
     * createBlog's reply and with the slot index as position. A server error, a JSON failure and a
     * network error each re-enable the menu item. Every outcome clears this slot's flag and calls
     * finishIfDone, so the screen closes once every started upload has answered, even if some of
     * them failed.
     */
    private void uploadImage(final MenuItem item, final String blogViewUid, final String blogTitle,
            final int index) {
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean(AppUtils.KEY_ERROR);

                            if (error) {
                                String errorMessage = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, errorMessage));
                                item.setEnabled(true);
                            }

                            // Runs for both error and success replies, so an image the server
                            // rejected still counts as no longer pending.
                            draft.imageUploading[index] = false;
                            finishIfDone();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                            draft.imageUploading[index] = false;
                            finishIfDone();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                        draft.imageUploading[index] = false;
                        finishIfDone();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Rebuilding a file Uri from the path gives MimeTypeMap a URL-style string to take
                // the extension from.
                String fileUri = Uri.fromFile(new File(draft.imageUris[index].getPath()))
                        .toString();
                // A path ending in crop.jpg gives "jpg", which is also sent as image_type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri);
                Bitmap bitmap = null;

                try {
                    bitmap = MediaStore.Images.Media
                            .getBitmap(getActivity().getContentResolver(), draft.imageUris[index]);
                    bitmap = AppUtils.resizeBitmap(bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String imageString = AppUtils.encodeBitmap(bitmap, extension);
                Map<String, String> params = new HashMap<>();

                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                // getDisplayLanguage sends the language name in the default locale, for example
                // "English", not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("title", blogTitle);
                params.put("view_uid", blogViewUid);
                params.put("image", imageString);
                params.put("image_type", extension);
                params.put("position", String.valueOf(index));
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "save_my_list_image");
    }

    /**
     * Runs on every onCreateView, so the session, click listeners, dialog and adapter are rebuilt
     * whenever the view is recreated. draft must be set before ImageListAdapter is built, because
     * the adapter receives it.
     */
    private void setupViews() {
        if (getActivity() instanceof MyListActivity) {
            draft = ((MyListActivity) getActivity()).getList();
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

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        // The adapter gets the current value of request. On first creation that is still null;
        // after a view recreation it is the last request built.
        imageAdapter = new ImageListAdapter(getContext(), draft, this, request, session);
        views.imagePager.setAdapter(imageAdapter);

        // Each watcher clears only its own field's error, and only when that field's text changes.
        // An error set by validateForm therefore stays until the user edits the field or
        // refreshCategoryViews sets new text.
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
                views.descriptionError.setVisibility(View.GONE);
            }
        });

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

        AppUtils.styleButton(getContext(), views.listCategoryButton);
        AppUtils.styleButton(getContext(), views.listSubCategoryButton);
    }

    /**
     * Posts the draft's text and ids. If the reply has error false and a "list" object, the image
     * uploads start; if "list" is null, the activity finishes with RESULT_OK at once. If error is
     * true, the server message is shown and the menu item is re-enabled.
     */
    private void createBlog(final MenuItem item) {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_CREATE_MY_LIST_BLOG,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "create_my_list_blog", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean(AppUtils.KEY_ERROR);

                            if (!error) {
                                if (!jsonObject.isNull("list")) {
                                    JSONObject blogObject = jsonObject.getJSONObject("list");
                                    String blogViewUid = blogObject.getString("view_uid");
                                    String blogTitle = blogObject.getString("title");

                                    // A new array is built on each attempt, so flags from an
                                    // earlier failed attempt do not carry over. Every slot is then
                                    // written, true only where a Uri exists.
                                    draft.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];

                                    // All flags are set inside this loop before any reply can be
                                    // handled, because replies arrive later on the main thread.
                                    // Example: images in slots 0 and 2 start two uploads with
                                    // flags true, false, true and the rest false. The call below
                                    // returns early, and the second reply to clear its flag closes
                                    // the screen.
                                    for (int index = 0; index < MyListDraft.IMAGE_COUNT; index++) {
                                        if (draft.imageUris[index] != null) {
                                            draft.imageUploading[index] = true;
                                            uploadImage(item, blogViewUid, blogTitle, index);
                                        } else {
                                            draft.imageUploading[index] = false;
                                        }
                                    }

                                    // If uploads were started, the dialog is showing and flags are
                                    // set, so this returns without closing. If none were started,
                                    // the dialog is not showing and the screen closes here.
                                    finishIfDone();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMessage = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "create_my_list_blog", AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT)
                                        .show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "create_my_list_blog", AppUtils.LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", draft.componentViewUid);
                params.put("title", draft.title);
                params.put("content", draft.content);
                // categoryIndex indexes AppUtils.Category.values(), and subCategoryIndex indexes
                // that category's getSubCategories(). validateForm has rejected -1 for both before
                // this runs.
                params.put("category_id", String.valueOf(AppUtils.Category.values()[draft.categoryIndex].getId()));
                params.put("sub_category_id",
                        String.valueOf(
                                AppUtils.Category.values()[draft.categoryIndex].getSubCategories()[draft.subCategoryIndex]
                                        .getId()));

                // parent_view_uid is sent only when the draft has one; otherwise the key is left
                // out.
                if (draft.parentViewUid != null) {
                    params.put("parent_view_uid", draft.parentViewUid);
                }

                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "create_my_list_blog");
    }

    /**
     * A -1 index clears its field. Setting the text fires that field's watcher, which also clears
     * its error. The sub-category name is looked up through categoryIndex as well, so a set
     * sub-category index relies on a set category index.
     */
    private void refreshCategoryViews() {
        if (draft.categoryIndex != -1) {
            views.listCategory.setText(AppUtils.Category.values()[draft.categoryIndex].getName());
        } else {
            views.listCategory.setText(null);
        }

        if (draft.subCategoryIndex != -1) {
            views.listSubCategory.setText(
                    AppUtils.Category.values()[draft.categoryIndex].getSubCategories()[draft.subCategoryIndex].getName());
        } else {
            views.listSubCategory.setText(null);
        }

        // Setting the adapter again makes the pager rebuild its pages from the draft's image Uris,
        // for example after coming back from a picker.
        views.imagePager.setAdapter(imageAdapter);
    }

    /**
     * The picker replaces this fragment in R.id.container and is added to the back stack, so Back
     * returns here and onResume shows the new choice.
     */
    private void openCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        CategoryFragment fragment = new CategoryFragment();

        ft.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    private void openSubCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());

        // Sub-categories are listed per category, so the picker opens only once a category index
        // is set. Otherwise a toast asks for a category first.
        if (draft.categoryIndex != -1) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            SubCategoryFragment fragment = new SubCategoryFragment();

            ft.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(fragment.getClass().getName());
            ft.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_category,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once. Empty
     * and too short get different messages. With a minimum of 5, "" gets the empty message with
     * the label, and "abcd" gets the min-length message with the label and 5. Category and
     * sub-category are checked on the draft indices, not on the text fields.
     */
    private boolean validateForm() {
        String formEmptyError = getString(R.string.form_error_empty);
        String formMinLengthError = getString(R.string.form_error_min_length);
        boolean valid = true;

        String nameLabel = getString(R.string.my_list_form_blog_name);
        int minNameLength = getResources().getInteger(R.integer.my_list_form_name_min_length);

        if (views.listName.length() == 0) {
            views.listNameLayout.setError(String.format(formEmptyError, nameLabel));
            valid = false;
        } else if (views.listName.length() < minNameLength) {
            views.listNameLayout.setError(
                    String.format(formMinLengthError, nameLabel, minNameLength));
            valid = false;
        }

        String descriptionLabel = getString(R.string.my_list_form_blog_description);
        int minDescriptionLength = getResources()
                .getInteger(R.integer.my_list_form_blog_description_min_length);

        if (views.listDescription.length() == 0) {
            views.descriptionError.setText(String.format(formEmptyError, descriptionLabel));
            views.descriptionError.setVisibility(View.VISIBLE);
            valid = false;
        } else if (views.listDescription.length() < minDescriptionLength) {
            views.descriptionError.setText(
                    String.format(formMinLengthError, descriptionLabel, minDescriptionLength));
            views.descriptionError.setVisibility(View.VISIBLE);
            valid = false;
        }

        String categoryLabel = getString(R.string.my_list_form_blog_category);

        if (draft.categoryIndex == -1) {
            views.listCategoryLayout.setError(String.format(formEmptyError, categoryLabel));
            valid = false;
        }

        String subCategoryLabel = getString(R.string.my_list_form_blog_sub_category);

        if (draft.subCategoryIndex == -1) {
            views.listSubCategoryLayout.setError(String.format(formEmptyError, subCategoryLabel));
            valid = false;
        }

        // Only the first image slot is required; the other slots may stay empty.
        if (draft.imageUris[0] == null) {
            String imageLabel = getString(R.string.my_list_form_image);

            views.imageError.setVisibility(View.VISIBLE);
            views.imageError.setText(String.format(formEmptyError, imageLabel));
            valid = false;
        }

        return valid;
    }

    // Closes the screen once no image upload is pending any more.
    private void finishIfDone() {
        if (progressDialog.isShowing()) {
            boolean finished = true;

            // Any slot still true keeps the screen open. The loop scans every slot rather than
            // stopping early.
            for (int status = 0; status < MyListDraft.IMAGE_COUNT; status++) {
                if (draft.imageUploading[status]) {
                    finished = false;
                }
            }

            if (!finished) {
                return;
            }
        }

        progressDialog.dismiss();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * uploadImage calls this once per image, so the check stops a dialog that is already showing
     * from being shown again.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Overrides BaseFormFragment. The value lives only in this instance, so onActivityResult must
     * run on the same instance that recorded it.
     */
    @Override
    public void setImageIndex(int index) {
        pendingImageIndex = index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                // Fills the slot recorded by setImageIndex before the crop was started.
                draft.imageUris[pendingImageIndex] = result.getUri();
                views.imagePager.setAdapter(imageAdapter);

                // validateForm requires only slot 0, so filling that slot is what hides the image
                // error.
                if (pendingImageIndex == 0) {
                    views.imageError.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(AppUtils.LOG_TAG, error.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with onDestroy, this makes the next onCreateView fill the category fields from
        // the draft.
        needsInit = true;
    }

    /**
     * The premium setting chooses between two menu resources. onOptionsItemSelected reacts only to
     * an item with id R.id.check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (session.isPremiumIconEnabled()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_blog, container, false);
        // The holder is stored as the root view's tag and kept in views for the click, watcher and
        // restore code.
        views = new BlogFormViews(rootView);
        rootView.setTag(views);

        setupViews();

        // setupViews must run first, because refreshing needs both views and draft.
        if (needsInit) {
            needsInit = false;
            refreshCategoryViews();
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
        // An instance that is reused after destruction then refreshes its category fields on its
        // next view creation.
        needsInit = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go straight to super. The method returns super's result for every item,
        // including check.
        if (item.getItemId() == R.id.check) {
            AppUtils.hideKeyboard(getActivity());
            submitBlog(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to this fragment, including popping back from the category
        // pickers and returning from the crop activity.
        refreshCategoryViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the scroll position under "SCROLL_POSITION". The draft lives in the activity
        // and is not written here.
        outState.putIntArray("SCROLL_POSITION",
                new int[]{views.scrollView.getScrollX(), views.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray("SCROLL_POSITION");

            if (scrollPosition != null) {
                // The scroll is posted so it runs after layout. Before layout the ScrollView has
                // no content height to scroll within, and the saved position would be lost.
                views.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        views.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    /**
     * Looks up each form view once per inflated layout, so the fragment reads fields instead of
     * calling findViewById again.
     */
    public static class BlogFormViews {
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
        public final EditText listDescription;
        public final TextView descriptionError;

        public BlogFormViews(View rootView) {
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
            listSubCategoryLayout = (TextInputLayout) rootView
                    .findViewById(R.id.list_sub_category_layout);
            listDescription = (EditText) rootView.findViewById(R.id.list_description);
            descriptionError = (TextView) rootView.findViewById(R.id.description_error);
        }
    }
}
