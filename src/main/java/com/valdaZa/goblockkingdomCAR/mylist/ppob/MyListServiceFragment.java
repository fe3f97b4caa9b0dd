/*
 * Builds a form for creating a service entry and sends it to the server in two stages. The
 * fragment edits a MyListDraft taken from the hosting MyListActivity: text fields, category picks
 * made in fragments pushed on the back stack, image slots filled from a crop activity, and seven
 * working-hour rows. On submit it validates the form, copies the fields into the draft and posts
 * the entry. If that succeeds, it starts one upload for each filled image slot. Each upload clears
 * its own flag in draft.imageUploading and calls finishIfDone, which closes the activity with
 * RESULT_OK once no flag is still set.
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
import com.valdaZa.goblockkingdomCAR.adapter.WorkingHoursAdapter;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.model.WorkingHour;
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
 * Extends BaseFormFragment and overrides its setImageIndex, which records the image slot that the
 * next crop result fills.
 */
public class MyListServiceFragment extends BaseFormFragment {

    private View rootView;
    /**
     * Holds every child widget and is rebuilt on each onCreateView. All handlers reach the widgets
     * through it, so it is null until the first view has been created.
     */
    private MyListServiceViews views;
    /**
     * Assigned in setupViews, which runs from onCreateView. The menu, submitForm and both request
     * builders read it, so they depend on a view having been created first.
     */
    private PrefsStore session;

    private static final String TAG = MyListServiceFragment.class.getSimpleName();

    /**
     * True while the category still has to be loaded from preferences. It is reset in onCreate and
     * onDestroy, so a view rebuilt from the back stack keeps the edits already in the draft.
     */
    private boolean needsInit = true;

    /**
     * The same object is handed to the image adapter and the working-hour adapter. Because it
     * comes from the activity, it outlives this fragment's view.
     */
    private MyListDraft draft;
    /**
     * Created in setupViews and shown only by uploadImage. finishIfDone uses whether it is showing
     * to tell whether any uploads were started.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds only the most recent request. The create request is stored first, and then each image
     * upload replaces the one before it.
     */
    private StringRequest uploadRequest;

    private ImageListAdapter formAdapter;

    /**
     * Index into draft.imageUris. setImageIndex sets it and onActivityResult reads it.
     */
    private int imageIndex;

    public MyListServiceFragment() {
        super();
        // Without this call the options callbacks below are never invoked, so the check action
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsInit = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks one of two menu resources according to a preference flag. onOptionsItemSelected
        // reacts only to the item with id check.
        if (session.isPremiumIconEnabled()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            AppUtils.hideKeyboard(getActivity());
            // Passes the menu item itself so that submitForm can disable it and each failure path
            // can enable it again.
            submitForm(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_service, container, false);
        views = new MyListServiceViews(rootView);
        // Stores the holder as the root's tag, so code that has only the root view can still reach
        // the widgets.
        rootView.setTag(views);

        // Must run before the init block below, because setupViews assigns draft and session, and
        // the block uses both.
        setupViews();

        if (needsInit) {
            needsInit = false;

            // Restore the category from preferences
            session.loadCategory(draft);
            refreshCategoryText();
            // Creates seven fresh day entries, indexed 0 to 6 in the same order as DAY_KEYS and
            // the other key arrays that createService reads.
            for (int i = 0; i < 7; i++)
            {
                draft.workingHours[i] = new WorkingHour();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelled when the screen is destroyed, not when it stops, so a save or upload that
        // finishes while the user is away still closes the screen. BaseFormFragment cancels
        // every image upload, not only the request the field holds last.
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        super.onDestroy();
        needsInit = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time this screen returns, including the pop back from the category or
        // sub-category picker, so a choice stored in the draft shows up in the inputs.
        refreshCategoryText();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both offsets under one key as a two-element array, for example x 0 and y 840.
        int[] scrollPosition = {views.scrollView.getScrollX(), views.scrollView.getScrollY()};
        outState.putIntArray("SCROLL_POSITION", scrollPosition);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray("SCROLL_POSITION");
            if (scrollPosition != null) {
                // Posted so that the scroll runs after layout. ScrollView clamps scrollTo to its
                // content size, so scrolling before the content is measured could lose the
                // position.
                views.scrollView.post(new Runnable() {
                    public void run() {
                        views.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    private void submitForm(final MenuItem item) {
        // Disabled first so that a second tap cannot send a duplicate create request. Every branch
        // that does not reach createService enables it again, and createService's callbacks do the
        // same when they fail.
        item.setEnabled(false);

        if (validateForm()) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    // Get form values
                    String title = views.listNameInput.getText().toString();
                    String content = views.descriptionInput.getText().toString();
                    boolean purchasable = views.purchasableCheck.isChecked();

                    String priceString = views.priceInput.getText().toString();
                    // An empty field becomes 0, so an unticked purchasable box with a blank field
                    // sends price 0. A field holding "1500" is sent as 1500.
                    long price = priceString.length() > 0 ? Long.parseLong(priceString) : 0;

                    // Set draft values
                    draft.title = title;
                    draft.content = content;
                    draft.purchasable = purchasable;
                    draft.price = price;
                    draft.workingHour = views.workingHourCheck.isChecked();
                    draft.byAppointment = views.byAppointmentCheck.isChecked();

                    // Save the category to preferences
                    session.saveCategory(draft);

                    // The item stays disabled while the request is in flight and is enabled again
                    // only by a failure callback.
                    createService(item);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }

        } else {
            item.setEnabled(true);
        }
    }

    private void createService(final MenuItem item) {
        // The response to this request decides whether images are uploaded or the screen closes
        // straight away.
        uploadRequest = new StringRequest(Request.Method.POST, AppUtils.CREATE_LIST_SERVICE_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "create_my_list_service", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing, and the catch below
                    // then enables the item again.
                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        // isNull is true for both an absent key and a JSON null. In either case
                        // there is nothing to attach images to, so the screen closes at once with
                        // RESULT_OK.
                        if (!responseJson.isNull("list")) {
                            JSONObject listJson = responseJson.getJSONObject("list");
                            String viewUid = listJson.getString("view_uid");
                            String title = listJson.getString("title");

                            // A new array is allocated for each successful create and covers every
                            // slot, so finishIfDone never reads flags left over from an earlier
                            // attempt.
                            draft.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];

                            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                // Only filled slots are uploaded. With slots 0 and 2 filled, the
                                // flags become true, false, true and false for the rest, and two
                                // requests go out, each with its own position.
                                if (draft.imageUris[i] != null) {
                                    draft.imageUploading[i] = true;
                                    uploadImage(item, viewUid, title, i);
                                } else {
                                    draft.imageUploading[i] = false;
                                }
                            }

                            // When uploads are pending, the dialog is already showing and a flag
                            // is still set, so this returns without closing. When no slot was
                            // filled, the dialog never appeared and this closes the screen.
                            finishIfDone();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = responseJson.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "create_my_list_service", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        // A server-reported error leaves the form open and enables the action
                        // again so the user can retry.
                        item.setEnabled(true);
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                    item.setEnabled(true);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "create_my_list_service", AppUtils.LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the values are read
                // from the draft at send time, after submitForm has filled it.
                Map<String, String> params = new HashMap<>();

                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                // Sends the language name as displayed in the default locale, such as "English",
                // rather than a language code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                // Envia parametros de criacao da lista
                params.put("component_view_uid", draft.componentViewUid);
                params.put("title", draft.title);
                params.put("content", draft.content);
                // categoryIndex indexes AppUtils.Category.values() in declaration order, and that
                // constant's own id is sent. Index 2, for example, sends the id of the third
                // constant. validateForm has already rejected -1.
                params.put("category_id", String.valueOf(AppUtils.Category.values()[draft.categoryIndex].getId()));
                // subCategoryIndex indexes the sub-category array of the chosen category, so both
                // indexes must refer to the same category.
                params.put("sub_category_id", String.valueOf(
                        AppUtils.Category.values()[draft.categoryIndex]
                                .getSubCategories()[draft.subCategoryIndex].getId()));
                params.put("purchasable", draft.purchasable ? "1" : "0");
                params.put("price", String.valueOf(draft.price));

                params.put("working_hour", (draft.workingHour ? "1" : "0"));
                params.put("by_appointment", (draft.byAppointment ? "1" : "0"));

                // Day i is sent under the keys at index i, which name day i+1. The bound 7 matches
                // the length of every key array and of draft.workingHours.
                for (int i =0; i < 7; i++)
                {
                    // Every day sends its enabled flag and four numbers even when disabled, so 35
                    // schedule fields are always sent.
                    params.put(DAY_KEYS[i], (draft.workingHours[i].enabled ? "1" : "0"));
                    params.put(START_HOUR_KEYS[i], String.valueOf(draft.workingHours[i].startHour));
                    params.put(START_MINUTE_KEYS[i], String.valueOf(draft.workingHours[i].startMinute));
                    params.put(END_HOUR_KEYS[i], String.valueOf(draft.workingHours[i].endHour));
                    params.put(END_MINUTE_KEYS[i], String.valueOf(draft.workingHours[i].endMinute));
                }

                // Include parent if it exists
                if (draft.parentViewUid != null) {
                    // Sent only when the draft carries a parent. Otherwise the key is left out of
                    // the map entirely.
                    params.put("parent_view_uid", draft.parentViewUid);
                }

                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(uploadRequest, "create_my_list_service");
    }

    private void uploadImage(final MenuItem item, final String viewUid, final String title, final int position) {
        // One dialog serves every upload. The message is set on each call, and showProgress shows
        // the dialog only if it is not already up.
        progressDialog.setMessage(getResources().getString(R.string.upload_image));

        showProgress();

        // Replaces the field's previous request, so after a loop of uploads it holds only the last
        // one.
        uploadRequest = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject responseJson = new JSONObject(response);
                    boolean error = responseJson.getBoolean(AppUtils.KEY_ERROR);

                    // check for error flag
                    if (error) {
                        String errorMsg = responseJson.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, errorMsg));

                        // An error reply enables the action again but still clears the flag below.
                        // A failed image therefore does not stop the screen from closing once the
                        // other uploads end.
                        item.setEnabled(true);
                    }

                    // The flag is cleared on every outcome: success, error reply, bad JSON and
                    // network error. Nothing else clears it, so finishIfDone waits until every
                    // started upload reports back.
                    draft.imageUploading[position] = false;
                    finishIfDone();
                } catch (JSONException error) {
                    error.printStackTrace();

                    item.setEnabled(true);

                    draft.imageUploading[position] = false;
                    finishIfDone();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "save_my_list_image", AppUtils.LOG_ERROR, error.getMessage()));

                item.setEnabled(true);

                draft.imageUploading[position] = false;
                finishIfDone();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                // For example, a path ending in "crop.jpg" yields "jpg". It is sent as image_type and
                // passed to encodeBitmap.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(draft.imageUris[position].getPath())).toString());

                // Get image bitmap
                Bitmap image = null;
                try {
                    // Decoding and resizing happen here, when Volley builds the body, rather than
                    // when uploadImage is called.
                    image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), draft.imageUris[position]);

                    // Resize image
                    int maxWidth = getResources().getInteger(R.integer.my_list_image_max_width);
                    int maxHeight = getResources().getInteger(R.integer.my_list_image_max_height);
                    image = AppUtils.resizeBitmap(image, maxWidth, maxHeight);
                } catch (IOException error) {
                    // If decoding fails, the exception is only printed and the request goes ahead
                    // with whatever image holds.
                    error.printStackTrace();
                }

                // Convert it to a string
                String imageString = AppUtils.encodeBitmap(image, extension);

                Map<String, String> params = new HashMap<>();

                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                params.put("title", title);
                params.put("view_uid", viewUid);
                params.put("image", imageString);
                params.put("image_type", extension);
                // Sends the slot index, for example 2 for the third slot.
                params.put("position", String.valueOf(position));

                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(uploadRequest, "save_my_list_image");
    }

    private void setupViews() {
        // Takes the draft from the host activity, so the same object survives when this view is
        // torn down for the picker fragments and rebuilt afterwards.
        if (getActivity() instanceof MyListActivity) {
            draft = ((MyListActivity)getActivity()).getList();
        }

        // Creates a new preferences wrapper each time a view is built. The menu, submit and
        // request parameters all read it.
        session = new PrefsStore(getActivity());

        // Set button click listeners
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

        // Create progress dialog
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it while uploads run. Only finishIfDone
        // dismisses it.
        progressDialog.setCancelable(false);

        // Setup image form input views
        formAdapter = new ImageListAdapter(getContext(), draft, this, uploadRequest, session);
        views.imagePager.setAdapter(formAdapter);

        // Add new text changed listeners
        views.listNameInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                views.listNameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        views.descriptionInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                views.descriptionLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // These two inputs are filled by refreshCategoryText, and setText fires the watcher too.
        // Picking a category or sub-category therefore also clears its error.
        views.categoryInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                views.categoryLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        views.subCategoryInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                views.subCategoryLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        views.priceInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                views.priceLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // Set listeners to purchasable and working hour checkboxes
        views.purchasableCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reacts to every change of the purchasable box.
                onPurchasableChanged();
            }
        });
        views.workingHourCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Shows or hides the schedule rows each time the box is toggled.
                updateScheduleVisibility();
            }
        });

        onPurchasableChanged();
        setupWorkingHours();
        // The listeners fire only on later changes, so this call makes the initial row visibility
        // match the box's current state.
        updateScheduleVisibility();

        AppUtils.styleButton(getContext(), views.categoryButton);
        AppUtils.styleButton(getContext(), views.subCategoryButton);
    }

    private void setupWorkingHours()
    {
        // The list adapter receives the draft's own workingHours array, the same one that
        // validateForm and createService read.
        WorkingHoursAdapter dayAdapter = new WorkingHoursAdapter(getActivity(), R.layout.frame_schedule_working_hour, draft.workingHours);
        views.workingHourList.setAdapter(dayAdapter);
    }

    private void updateScheduleVisibility() {
        // GONE removes the rows from layout so they take no space. The hours stored in the draft
        // stay as they are and are still sent.
        views.workingHourList.setVisibility(views.workingHourCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void onPurchasableChanged() {
    }

    private void refreshCategoryText() {
        // Set category input text and labels
        if (draft.categoryIndex != -1) {
            // -1 marks that nothing is selected. Any other value indexes the enum constants, and a
            // null text empties the field.
            views.categoryInput.setText(AppUtils.Category.values()[draft.categoryIndex].getName());
        } else {
            views.categoryInput.setText(null);
        }

        // Set sub category input text and labels
        if (draft.subCategoryIndex != -1) {
            // The sub-category name is looked up under the current category, so this branch needs
            // categoryIndex set as well.
            views.subCategoryInput.setText(AppUtils.Category.values()[draft.categoryIndex]
                    .getSubCategories()[draft.subCategoryIndex].getName());
        } else {
            views.subCategoryInput.setText(null);
        }

        // Refresh the image list adapter
        views.imagePager.setAdapter(formAdapter);
    }

    /**
     * Replaces this fragment in the container and adds the swap to the back stack, so Back returns
     * here. Only the view is destroyed, so needsInit stays false and the rebuilt view keeps the
     * draft's edits.
     */
    private void openCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());

        // Begin a fragment transaction
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        CategoryFragment categoryFragment = new CategoryFragment();

        // Replace whatever is in the container view with category fragment view
        transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        transaction.replace(R.id.container, categoryFragment);

        // Apply changes
        transaction.addToBackStack(categoryFragment.getClass().getName());
        transaction.commit();
    }

    private void openSubCategoryPicker() {
        AppUtils.hideKeyboard(getActivity());

        // Sub-categories depend on the category, so without a category a toast asks for one and
        // nothing opens.
        if (draft.categoryIndex != -1) {
            // Begin a fragment transaction
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            SubCategoryFragment subCategoryFragment = new SubCategoryFragment();

            // Replace whatever is in the container view with sub category fragment view
            transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            transaction.replace(R.id.container, subCategoryFragment);

            // Apply changes
            transaction.addToBackStack(subCategoryFragment.getClass().getName());
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_category, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean validateForm() {
        String errorEmptyString = getString(R.string.form_error_empty);
        String errorMinLengthString = getString(R.string.form_error_min_length);

        // Every field is checked before returning, so all errors appear at once. isValid only ever
        // moves from true to false.
        boolean isValid = true;

        // Verify list name input
        String listNameLabel = getString(R.string.my_list_form_product_name);
        int listNameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty field and a too-short field give different messages. If the minimum were 5,
        // "abc" would get the min-length message carrying the label and 5.
        if (views.listNameInput.length() == 0) {
            views.listNameLayout.setError(String.format(errorEmptyString, listNameLabel));
            isValid = false;
        } else if (views.listNameInput.length() < listNameMinLength) {
            views.listNameLayout.setError(String.format(errorMinLengthString, listNameLabel, listNameMinLength));
            isValid = false;
        }

        // Verify list product description
        String descriptionLabel = getString(R.string.my_list_form_product_description);
        int descriptionMinLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);

        if (views.descriptionInput.length() == 0) {
            views.descriptionLayout.setError(String.format(errorEmptyString, descriptionLabel));
            isValid = false;
        } else if (views.descriptionInput.length() < descriptionMinLength) {
            views.descriptionLayout.setError(String.format(errorMinLengthString, descriptionLabel, descriptionMinLength));
            isValid = false;
        }

        // Verify list category selection
        String categoryLabel = getString(R.string.my_list_form_product_category);
        if (draft.categoryIndex == -1) {
            views.categoryLayout.setError(String.format(errorEmptyString, categoryLabel));
            isValid = false;
        }

        // Verify list sub category selection
        String subCategoryLabel = getString(R.string.my_list_form_product_sub_category);
        if (draft.subCategoryIndex == -1) {
            views.subCategoryLayout.setError(String.format(errorEmptyString, subCategoryLabel));
            isValid = false;
        }

        // Verify list pricing
        if (views.purchasableCheck.isChecked()) {
            String priceLabel = getString(R.string.my_list_form_product_price);
            if (views.priceInput.length() == 0) {
                views.priceLayout.setError(String.format(errorEmptyString, priceLabel));
                isValid = false;
            }
        }

        // Verify list images
        if (draft.imageUris[0] == null) {
            String imageLabel = getString(R.string.my_list_form_image);
            views.imageError.setVisibility(View.VISIBLE);
            views.imageError.setText(String.format(errorEmptyString, imageLabel));
            isValid = false;
        }

        String startTimeLabel = getString(R.string.my_list_form_schedule_working_hour_start_time);
        String endTimeLabel = getString(R.string.my_list_form_schedule_working_hour_end_time);

        // Hours are checked only when everything above passed, and the isValid term in each test
        // stops at the first bad value, so at most one toast appears. For example, if day index 1
        // is enabled with startHour -1, the toast names the start label and the second entry of
        // working_hour_days, and every later test is skipped.
        if (isValid) {
            for (int i = 0; i < 7; i++) {
                // -1 means the value was never picked. Hours above 24 and minutes above 60 are
                // rejected, and disabled days are skipped.
                if (draft.workingHours[i].enabled && isValid && (draft.workingHours[i].startHour == -1 || draft.workingHours[i].startHour > 24)) {
                    String outputMessage = String.format(getString(R.string.my_list_service_time_error), startTimeLabel,
                            getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), outputMessage, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
                if (draft.workingHours[i].enabled && isValid && (draft.workingHours[i].startMinute == -1 || draft.workingHours[i].startMinute > 60)) {
                    String outputMessage = String.format(getString(R.string.my_list_service_time_error), startTimeLabel,
                            getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), outputMessage, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
                if (draft.workingHours[i].enabled && isValid && (draft.workingHours[i].endHour == -1 || draft.workingHours[i].endHour > 24)) {
                    String outputMessage = String.format(getString(R.string.my_list_service_time_error), endTimeLabel,
                            getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), outputMessage, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
                if (draft.workingHours[i].enabled && isValid && (draft.workingHours[i].endMinute == -1 || draft.workingHours[i].endMinute > 60)) {
                    String outputMessage = String.format(getString(R.string.my_list_service_time_error), endTimeLabel,
                            getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), outputMessage, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * A showing dialog means uploads were started, so this returns while any flag is still set.
     * When the dialog is not showing, no upload ran and the screen closes at once.
     */
    private void finishIfDone() {
        if (progressDialog.isShowing()) {
            boolean done = true;
            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                if (draft.imageUploading[i]) {
                    done = false;
                }
            }
            if (!done) {
                return;
            }
        }

        progressDialog.dismiss();

        // RESULT_OK tells the calling screen that an entry was created. The whole activity closes,
        // not only this fragment.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void setImageIndex(int index) {
        imageIndex = index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the image crop activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                draft.imageUris[imageIndex] = activityResult.getUri();
                views.imagePager.setAdapter(formAdapter);
                // Slot 0 is the required one, so filling it hides the image error that
                // validateForm showed.
                if (imageIndex == 0) {
                    views.imageError.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = activityResult.getError();
                Log.e(AppUtils.LOG_TAG, error.getMessage());
            }
        }
    }

    private void showProgress() {
        // The guard stops the dialog from being shown again when several uploads start one after
        // another.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Index i holds the key for day i+1, so index 0 is day_1. The four arrays below use the same
     * order, and all must stay seven long because the loops in createService run from 0 to 6.
     */
    private static final String[] DAY_KEYS = {
            "day_1",
            "day_2",
            "day_3",
            "day_4",
            "day_5",
            "day_6",
            "day_7",
    };

    private static final String[] START_HOUR_KEYS = {
            "day1_start_hour",
            "day2_start_hour",
            "day3_start_hour",
            "day4_start_hour",
            "day5_start_hour",
            "day6_start_hour",
            "day7_start_hour",
    };

    private static final String[] START_MINUTE_KEYS = {
            "day1_start_minute",
            "day2_start_minute",
            "day3_start_minute",
            "day4_start_minute",
            "day5_start_minute",
            "day6_start_minute",
            "day7_start_minute",
    };

    private static final String[] END_HOUR_KEYS = {
            "day1_end_hour",
            "day2_end_hour",
            "day3_end_hour",
            "day4_end_hour",
            "day5_end_hour",
            "day6_end_hour",
            "day7_end_hour",
    };

    private static final String[] END_MINUTE_KEYS = {
            "day1_end_minute",
            "day2_end_minute",
            "day3_end_minute",
            "day4_end_minute",
            "day5_end_minute",
            "day6_end_minute",
            "day7_end_minute",
    };

    /**
     * Holds the form's widgets, each looked up once by id in the inflated layout. The fields are
     * final, so each always refers to this one view tree.
     */
    public static class MyListServiceViews {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageError;
        public final TextInputLayout listNameLayout;
        public final TextInputEditText listNameInput;
        public final TextInputLayout categoryLayout;
        public final Button categoryButton;
        public final TextInputEditText categoryInput;
        public final TextInputLayout subCategoryLayout;
        public final Button subCategoryButton;
        public final TextInputEditText subCategoryInput;
        public final TextInputLayout descriptionLayout;
        public final TextInputEditText descriptionInput;
        public final CheckBox purchasableCheck;
        public final TextInputLayout priceLayout;
        public final TextInputEditText priceInput;
        public final CheckBox workingHourCheck;
        public final CheckBox byAppointmentCheck;
        public final ListView workingHourList;

        public MyListServiceViews(View rootView) {
            // Every id must exist in fragment_my_list_service. findViewById returns null
            // otherwise, and the fragment uses these fields without checks.
            scrollView = rootView.findViewById(R.id.scroll_view);
            imagePager = rootView.findViewById(R.id.image_pager);
            imageError = rootView.findViewById(R.id.image_error);
            listNameLayout = rootView.findViewById(R.id.list_name_layout);
            listNameInput = rootView.findViewById(R.id.list_name);
            categoryLayout = rootView.findViewById(R.id.list_category_layout);
            categoryButton = rootView.findViewById(R.id.list_category_button);
            categoryInput = rootView.findViewById(R.id.list_category);
            subCategoryLayout = rootView.findViewById(R.id.list_sub_category_layout);
            subCategoryButton = rootView.findViewById(R.id.list_sub_category_button);
            subCategoryInput = rootView.findViewById(R.id.list_sub_category);
            descriptionLayout = rootView.findViewById(R.id.list_description_layout);
            descriptionInput = rootView.findViewById(R.id.list_description);
            purchasableCheck = rootView.findViewById(R.id.list_purchasable);
            priceLayout = rootView.findViewById(R.id.list_price_layout);
            priceInput = rootView.findViewById(R.id.list_price);
            workingHourCheck = rootView.findViewById(R.id.list_service_schedule_working_hour);
            byAppointmentCheck = rootView.findViewById(R.id.list_service_schedule_by_appointment);
            workingHourList = rootView.findViewById(R.id.list_service_schedule_working_hour_group);
        }
    }
}
