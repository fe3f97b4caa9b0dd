/*
 * Edits one service listing in a form: name, description, category and sub-category (each chosen
 * on its own page), price, a purchasable flag, a weekly working-hours schedule and a set of
 * images. All values live in a MyListDraft taken from the host MyListActivity. The check menu item
 * validates the form, posts the listing, then uploads each chosen image under the view_uid the
 * server returns, and closes the screen once every upload has answered. The delete item asks for
 * confirmation and then posts a delete. While a request is in flight the pressed menu item is
 * disabled, and it is enabled again when that request fails.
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
import com.valdaZa.goblockkingdomCAR.adapter.ImageListAdapter;
import com.valdaZa.goblockkingdomCAR.adapter.WorkingHoursAdapter;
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
 * Form fragment for a service listing; it reads and writes the shared draft held in formData.
 */
public class MyListServiceFragment2 extends BaseFormFragment {
    private static final String TAG = MyListServiceFragment2.class.getSimpleName();
    /**
     * Five parallel arrays of request keys, indexed by day 0..6, so index i always names day i+1
     * in every array.
     */
    private static final String[] dayKeys = new String[]{"day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"};
    private static final String[] startHourKeys = new String[]{"day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour", "day5_start_hour", "day6_start_hour", "day7_start_hour"};
    private static final String[] startMinuteKeys = new String[]{"day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute", "day5_start_minute", "day6_start_minute", "day7_start_minute"};
    private static final String[] endHourKeys = new String[]{"day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour", "day5_end_hour", "day6_end_hour", "day7_end_hour"};
    private static final String[] endMinuteKeys = new String[]{"day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute", "day5_end_minute", "day6_end_minute", "day7_end_minute"};
    private ViewHolder views;
    /**
     * Holds the request created most recently, whether update, upload or delete; each new request
     * replaces it.
     */
    private StringRequest request;
    /**
     * Draft shared with the host activity; submitForm writes the typed values into it just before
     * sending.
     */
    private MyListDraft formData;
    private ImageListAdapter adapter;
    private PrefsStore session;
    private ProgressDialog progressDialog;
    /**
     * True until the form has been filled from formData for the current fragment instance; it
     * stops later view re-creations from overwriting the fields.
     */
    private boolean needsInit = true;
    /**
     * Image slot that the next crop result is stored into.
     */
    private int imageIndex;
    private View rootView;

    /**
     * Registers the fragment for the options menu, which holds the check and delete actions
     * handled in onOptionsItemSelected.
     */
    public MyListServiceFragment2() {
        setHasOptionsMenu(true);
    }

    /**
     * Validates the form, checks the network and login state, copies the field values into
     * formData, and starts the update.
     */
    private void submitForm(MenuItem item) {
        // The item stays disabled until a check fails or a request reports an error, so repeated
        // taps cannot send duplicate saves.
        item.setEnabled(false);

        if (!validateForm()) {
            item.setEnabled(true);
            return;
        }

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            item.setEnabled(true);
            return;
        }

        if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            item.setEnabled(true);
            return;
        }

        String title = views.listName.getText().toString();
        String description = views.descriptionInput.getText().toString();
        boolean purchasable = views.purchasableCheck.isChecked();
        String priceInput = views.priceInput.getText().toString();
        // An empty price field becomes 0; validateForm requires a price only when purchasable is
        // checked.
        long price = priceInput.length() > 0 ? Long.parseLong(priceInput) : 0;

        formData.title = title;
        formData.content = description;
        formData.purchasable = purchasable;
        formData.price = price;
        formData.workingHour = views.workingHourCheck.isChecked();
        formData.byAppointment = views.byAppointmentCheck.isChecked();
        // The category is saved before the request, so it survives in the session even if the
        // update fails.
        session.saveCategory(formData);

        // Only reached after every check has passed; the response handler of this request starts
        // the image uploads.
        updateService(item);
    }

    /**
     * Uploads the image in slot position for the listing the server has just saved, identified by
     * viewUid and title from the update response. Each response, error or parse failure clears
     * that slot's flag in formData.imageUploading and calls finishIfUploadsDone.
     */
    private void uploadImage(final MenuItem item, final String viewUid, final String title, final int position) {
        // Several uploads may run at once; they share this one dialog, which showProgress opens
        // only if it is not already showing.
        progressDialog.setMessage(getResources().getString(R.string.upload_image));
        showProgress();

        // Each call replaces the stored request; onDestroy cancels it and every upload by its tag.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_SAVE_MY_LIST_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        "save_my_list_image", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (error) {
                        String errorMsg = jObj.getString(AppUtils.KEY_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                "save_my_list_image", AppUtils.LOG_ERROR, errorMsg));
                        item.setEnabled(true);
                    }

                    // A server error still clears the flag, so a failed upload counts as finished,
                    // and the screen closes once every slot has answered, whatever the outcome.
                    formData.imageUploading[position] = false;
                    finishIfUploadsDone();
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    item.setEnabled(true);
                    formData.imageUploading[position] = false;
                    finishIfUploadsDone();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        "save_my_list_image", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);

                formData.imageUploading[position] = false;
                finishIfUploadsDone();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the image is read,
                // resized and encoded at send time rather than when the request is queued.
                String extension = MimeTypeMap.getFileExtensionFromUrl(
                        Uri.fromFile(new File(formData.imageUris[position].getPath())).toString());

                Bitmap resizedBitmap = null;
                try {
                    // The bitmap is loaded through the content resolver and scaled down to the
                    // maximum width and height set in the integer resources.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(), formData.imageUris[position]);
                    resizedBitmap = AppUtils.resizeBitmap(bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String image = AppUtils.encodeBitmap(resizedBitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("title", title);
                params.put("view_uid", viewUid);
                params.put("image", image);
                params.put("image_type", extension);
                // The slot index is sent as text, e.g. the third slot is sent as "2".
                params.put("position", String.valueOf(position));
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Queued under the "save_my_list_image" tag, which every upload shares.
        AppController.getInstance().addShortRetryRequest(request, "save_my_list_image");
    }

    /**
     * Posts the listing fields and the seven-day schedule. On success it either starts the image
     * uploads or, when the response has no list object, closes the screen with RESULT_OK.
     */
    private void updateService(final MenuItem item) {
        request = new StringRequest(Request.Method.POST, AppUtils.UPDATE_LIST_SERVICE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        "update_my_list_service", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (!error) {
                        // The returned list object supplies the view_uid and title that every
                        // image upload is sent with.
                        if (!jObj.isNull("list")) {
                            JSONObject jo = jObj.getJSONObject("list");
                            String viewUid = jo.getString("view_uid");
                            String title = jo.getString("title");

                            // A fresh array, so flags left over from an earlier attempt cannot
                            // keep finishIfUploadsDone waiting.
                            formData.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];
                            // Example: if only slots 0 and 2 hold URIs, the flags become true,
                            // false, true and two uploads start; the screen closes after both have
                            // answered.
                            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                if (formData.imageUris[i] == null) {
                                    formData.imageUploading[i] = false;
                                    continue;
                                }
                                // The flag is set before the upload is queued, so a response can
                                // never find its slot already marked done.
                                formData.imageUploading[i] = true;
                                uploadImage(item, viewUid, title, i);
                            }
                            // If no slot had an image, no upload ran and the progress dialog is
                            // not showing, so this call closes the screen at once. Otherwise it
                            // returns, because the dialog is showing and at least one flag is
                            // still set.
                            finishIfUploadsDone();
                        } else {
                            // With no list object in the response there is nothing to upload, so
                            // the screen closes right away.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                        return;
                    }

                    // A server-reported error is shown to the user and the check item is enabled
                    // again for another try.
                    String errorMsg = jObj.getString(AppUtils.KEY_MESSAGE);

                    Log.e(TAG, String.format("[%s][%s] %s",
                            "update_my_list_service", AppUtils.LOG_ERROR, errorMsg));
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        "update_my_list_service", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formData.componentViewUid);
                params.put("view_uid", formData.viewUid);
                params.put("title", formData.title);
                params.put("content", formData.content);
                // categoryIndex and subCategoryIndex are positions in Category.values() and in
                // that category's getSubCategories() array; validateForm has already rejected -1
                // for both. For example, indices 1 and 0 send the id of the second category and
                // the id of its first sub-category.
                params.put("category_id", String.valueOf(AppUtils.Category.values()[formData.categoryIndex].getId()));
                params.put("sub_category_id", String.valueOf(
                        AppUtils.Category.values()[formData.categoryIndex].getSubCategories()[formData.subCategoryIndex].getId()));
                params.put("purchasable", formData.purchasable ? "1" : "0");
                params.put("price", String.valueOf(formData.price));
                params.put("working_hour", formData.workingHour ? "1" : "0");
                params.put("by_appointment", formData.byAppointment ? "1" : "0");

                // For day i the loop sends the enabled flag and four time parts, e.g. i = 0 fills
                // day_1, day1_start_hour, day1_start_minute, day1_end_hour and day1_end_minute.
                // workingHours must hold at least seven entries.
                for (int i = 0; i < 7; i++) {
                    params.put(dayKeys[i], formData.workingHours[i].enabled ? "1" : "0");
                    params.put(startHourKeys[i], String.valueOf(formData.workingHours[i].startHour));
                    params.put(startMinuteKeys[i], String.valueOf(formData.workingHours[i].startMinute));
                    params.put(endHourKeys[i], String.valueOf(formData.workingHours[i].endHour));
                    params.put(endMinuteKeys[i], String.valueOf(formData.workingHours[i].endMinute));
                }

                // Both change flags are sent only when set; the server receives no key at all when
                // they are false.
                if (formData.changeComponentViewUid) {
                    params.put("change_component_view_uid", "1");
                }
                if (formData.changeParentViewUid) {
                    params.put("change_parent_view_uid", "1");
                    // parent_view_uid goes out only together with the change flag, and only when
                    // it is not null.
                    if (formData.parentViewUid != null) {
                        params.put("parent_view_uid", formData.parentViewUid);
                    }
                }
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "update_my_list_service");
    }

    /**
     * Checks the network and login state before showing the confirmation dialog, so a delete that
     * could not be sent is never confirmed. Unlike submitForm, it leaves the item enabled here.
     */
    private void confirmDelete(final MenuItem item) {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the Yes button starts the delete; Cancel has no listener and just dismisses the
        // dialog.
        AlertDialog deleteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.my_list_delete_confirmation_title))
                .setMessage(getString(R.string.my_list_delete_confirmation_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteList(item);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        // The show listener from AppUtils is attached before show() so that it runs when the
        // dialog first appears.
        deleteDialog.setOnShowListener(AppUtils.createDialogShowListener(getContext(), deleteDialog));
        deleteDialog.show();
    }

    /**
     * Posts the delete for the listing identified by its component and view uids. On success it
     * closes the screen with RESULT_OK; on any failure it enables the item again.
     */
    private void deleteList(final MenuItem item) {
        item.setEnabled(false);

        request = new StringRequest(Request.Method.POST, AppUtils.URL_DELETE_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        "delete_list", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (!error) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        return;
                    }

                    String errorMsg = jObj.getString(AppUtils.KEY_MESSAGE);

                    Log.e(TAG, String.format("[%s][%s] %s",
                            "delete_list", AppUtils.LOG_ERROR, errorMsg));
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        "delete_list", AppUtils.LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", formData.componentViewUid);
                params.put("view_uid", formData.viewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "delete_list");
    }

    /**
     * Runs on every onCreateView, because each call creates new views that need their listeners.
     * It also takes the draft from the host activity, builds the session and progress dialog, and
     * sets the image adapter.
     */
    private void initViews() {
        // formData is replaced only when the host activity is a MyListActivity.
        if (getActivity() instanceof MyListActivity) {
            formData = ((MyListActivity) getActivity()).getList();
        }

        session = new PrefsStore(getActivity());

        views.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCategoryPage();
            }
        });

        views.subCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSubCategoryPage();
            }
        });

        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss the dialog while uploads are still being
        // tracked by finishIfUploadsDone.
        progressDialog.setCancelable(false);

        // The adapter is given this fragment, so it can call setImageIndex, together with the
        // request, session and shared draft.
        adapter = new ImageListAdapter(getContext(), formData, this, request, session);
        views.imagePager.setAdapter(adapter);

        // Each of these watchers clears the error on its own layout as soon as the text changes,
        // so an error set by validateForm disappears once the user edits that field.
        views.listName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                views.listNameLayout.setErrorEnabled(false);
            }
        });

        views.descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                views.descriptionLayout.setErrorEnabled(false);
            }
        });

        views.categoryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                views.categoryLayout.setErrorEnabled(false);
            }
        });

        views.subCategoryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                views.subCategoryLayout.setErrorEnabled(false);
            }
        });

        views.priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                views.priceLayout.setErrorEnabled(false);
            }
        });

        // Both check boxes react as soon as they are toggled; unchecking the working-hour box
        // hides the schedule list.
        views.purchasableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onPurchasableChanged();
            }
        });

        views.workingHourCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateScheduleVisibility();
            }
        });

        // Called once here so the form starts out matching the current check state, even though no
        // toggle has happened yet.
        onPurchasableChanged();

        AppUtils.styleButton(getContext(), views.categoryButton);
        AppUtils.styleButton(getContext(), views.subCategoryButton);
    }

    /**
     * Shows one row per entry of formData.workingHours; the adapter works on that same array,
     * which updateService and validateForm read.
     */
    private void setupWorkingHourAdapter() {
        WorkingHoursAdapter mWorkingHoursAdapter = new WorkingHoursAdapter(getActivity(),
                R.layout.frame_schedule_working_hour, formData.workingHours);
        views.workingHourList.setAdapter(mWorkingHoursAdapter);
    }

    /**
     * GONE instead of INVISIBLE so the hidden schedule takes up no space in the scroll view.
     */
    private void updateScheduleVisibility() {
        if (views.workingHourCheck.isChecked()) {
            views.workingHourList.setVisibility(View.VISIBLE);
        } else {
            views.workingHourList.setVisibility(View.GONE);
        }
    }

    // Nothing in the form depends on the purchasable state yet
    private void onPurchasableChanged() {
    }

    /**
     * Copies the draft into the inputs. It is called only on the first view creation, because
     * formData.title and formData.content change only on submit, and filling the fields again
     * would overwrite what the user typed since.
     */
    private void bindFormFields() {
        views.listName.setText(formData.title);
        views.descriptionInput.setText(formData.content);
        // A price of 0 is shown as "0", not as an empty field.
        views.priceInput.setText(String.valueOf(formData.price));
        views.purchasableCheck.setChecked(formData.purchasable);
        views.workingHourCheck.setChecked(formData.workingHour);
        views.byAppointmentCheck.setChecked(formData.byAppointment);

        // The adapter is rebuilt here, so the pager shows the draft's current images.
        adapter = new ImageListAdapter(getContext(), formData, this, request, session);
        views.imagePager.setAdapter(adapter);
    }

    /**
     * Fills the category and sub-category texts from the indices in the draft, where -1 means
     * nothing chosen, then rebuilds the schedule list and sets the image adapter again. onResume
     * calls it, so the texts follow any change made while another page was shown.
     */
    private void bindCategorySelection() {
        if (formData.categoryIndex != -1) {
            views.categoryInput.setText(
                    AppUtils.Category.values()[formData.categoryIndex].getName());
        } else {
            views.categoryInput.setText(null);
        }

        // The sub-category name is looked up under categoryIndex, so a sub-category index other
        // than -1 requires a valid category index as well.
        if (formData.subCategoryIndex != -1) {
            views.subCategoryInput.setText(
                    AppUtils.Category.values()[formData.categoryIndex]
                            .getSubCategories()[formData.subCategoryIndex].getName());
        } else {
            views.subCategoryInput.setText(null);
        }
        // The schedule adapter is rebuilt before the visibility is set, so the list is current
        // whenever it becomes visible.
        setupWorkingHourAdapter();
        updateScheduleVisibility();

        views.imagePager.setAdapter(adapter);
    }

    /**
     * Replaces this page with the category page and adds it to the back stack, so Back returns
     * here and onResume refreshes the chosen texts.
     */
    private void openCategoryPage() {
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        CategoryFragment mFragment = new CategoryFragment();

        // The four animations are used for enter, exit, pop enter and pop exit, in that order.
        transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        transaction.replace(R.id.container, mFragment);
        transaction.addToBackStack(mFragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Opens the sub-category page only once a category has been chosen, because the sub-categories
     * belong to that category; otherwise it shows a toast.
     */
    private void openSubCategoryPage() {
        AppUtils.hideKeyboard(getActivity());

        if (formData.categoryIndex != -1) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            SubCategoryFragment mFragment = new SubCategoryFragment();

            transaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            transaction.replace(R.id.container, mFragment);
            transaction.addToBackStack(mFragment.getClass().getName());
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_category,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks every required field and sets an error on each failing layout rather than stopping at
     * the first one, so all field errors appear at once. Working hours are checked only after all
     * fields have passed.
     */
    private boolean validateForm() {
        String errorRequiredFormat = getString(R.string.form_error_empty);
        String errorLengthFormat = getString(R.string.form_error_min_length);
        String name;

        boolean valid = true;

        name = getString(R.string.my_list_form_product_name);
        int listNameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty field gets the required message; a field shorter than the minimum from the
        // resources gets the length message, which includes that minimum.
        if (views.listName.length() == 0) {
            valid = false;
            views.listNameLayout.setError(String.format(errorRequiredFormat, name));
        } else if (views.listName.length() < listNameMinLength) {
            valid = false;
            views.listNameLayout.setError(
                    String.format(errorLengthFormat, name, listNameMinLength));
        }

        name = getString(R.string.my_list_form_product_description);
        int listDescMinLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (views.descriptionInput.length() == 0) {
            valid = false;
            views.descriptionLayout.setError(String.format(errorRequiredFormat, name));
        } else if (views.descriptionInput.length() < listDescMinLength) {
            valid = false;
            views.descriptionLayout.setError(
                    String.format(errorLengthFormat, name, listDescMinLength));
        }

        name = getString(R.string.my_list_form_product_category);
        if (formData.categoryIndex == -1) {
            valid = false;
            views.categoryLayout.setError(String.format(errorRequiredFormat, name));
        }

        name = getString(R.string.my_list_form_product_sub_category);
        if (formData.subCategoryIndex == -1) {
            valid = false;
            views.subCategoryLayout.setError(String.format(errorRequiredFormat, name));
        }

        // A price is required only when the listing is purchasable; its digits are not checked
        // here.
        boolean isPurchasable = views.purchasableCheck.isChecked();
        if (isPurchasable) {
            name = getString(R.string.my_list_form_product_price);
            if (views.priceInput.length() == 0) {
                valid = false;
                views.priceLayout.setError(String.format(errorRequiredFormat, name));
            }
        }

        String startName = getString(R.string.my_list_form_schedule_working_hour_start_time);
        String endName = getString(R.string.my_list_form_schedule_working_hour_end_time);

        // At most one working-hours toast is shown: each check also needs valid, so after the
        // first failure every later day and check is skipped. -1 marks an unset time, and values
        // above 24 for hours or 60 for minutes are also rejected. Example: if day index 2 is
        // enabled with startHour -1, the toast names the start time and the third entry of
        // working_hour_days.
        if (valid) {
            for (int i = 0; i < 7; i++) {
                if (formData.workingHours[i].enabled && valid) {
                    if (formData.workingHours[i].startHour == -1
                            || formData.workingHours[i].startHour > 24) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error),
                                startName, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                }

                if (formData.workingHours[i].enabled && valid) {
                    if (formData.workingHours[i].startMinute == -1
                            || formData.workingHours[i].startMinute > 60) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error),
                                startName, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                }

                if (formData.workingHours[i].enabled && valid) {
                    if (formData.workingHours[i].endHour == -1
                            || formData.workingHours[i].endHour > 24) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error),
                                endName, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                }

                if (formData.workingHours[i].enabled && valid) {
                    if (formData.workingHours[i].endMinute == -1
                            || formData.workingHours[i].endMinute > 60) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error),
                                endName, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Closes the screen with RESULT_OK once no upload is pending. The pending check runs only
     * while the progress dialog is showing. When no upload was started the dialog never opened, so
     * the screen closes at once.
     */
    private void finishIfUploadsDone() {
        if (progressDialog.isShowing()) {
            boolean uploadDone = true;

            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                // Every slot is scanned; any single true flag keeps the screen open until that
                // upload answers.
                if (formData.imageUploading[i]) {
                    uploadDone = false;
                }
            }

            if (!uploadDone) {
                return;
            }
        }

        // The dialog is dismissed before finishing the activity.
        progressDialog.dismiss();

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Several uploads call this in a row; the check keeps an already showing dialog from being
     * shown again.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Records which image slot the next crop result belongs to; onActivityResult reads it.
     */
    @Override
    public void setImageIndex(int index) {
        imageIndex = index;
    }

    /**
     * Handles only results from the image cropper. A successful crop stores its URI in the slot
     * set by setImageIndex; a crop error is logged; any other result, such as a cancel, changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                // The pager adapter is set again so that the pager redraws and shows the new
                // image.
                formData.imageUris[imageIndex] = result.getUri();
                views.imagePager.setAdapter(adapter);
                // Only slot 0 hides the image error, and INVISIBLE keeps the space it takes in the
                // layout.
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
     * A new fragment instance always fills its form from the draft on its first onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsInit = true;
    }

    /**
     * Builds the views and caches them in a ViewHolder, stored as the root view's tag. initViews
     * runs every time, but the draft is bound into the fields only on the first view creation
     * after onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_service, container, false);
        views = new ViewHolder(rootView);
        rootView.setTag(views);
        initViews();

        // Later view re-creations, such as after the category page is popped, skip this step.
        if (needsInit) {
            needsInit = false;
            bindFormFields();
            bindCategorySelection();
        }

        return rootView;
    }

    /**
     * The menu resource depends on the session's premium icon setting; onOptionsItemSelected
     * handles the check and delete ids.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(session.isPremiumIconEnabled() ? R.menu.check_del_black : R.menu.check_del, menu);
    }

    /**
     * Restores the scroll offsets saved by onSaveInstanceState under SCROLL_POSITION, as x at
     * index 0 and y at index 1.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray("SCROLL_POSITION");

            if (scrollPosition != null) {
                // Posted so that the scroll runs after the pending layout pass, when the content
                // has a height to scroll into.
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
     * Saves the scroll offset as an array of two ints, x then y, which onViewStateRestored reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("SCROLL_POSITION",
                new int[]{views.scrollView.getScrollX(), views.scrollView.getScrollY()});
    }

    /**
     * The keyboard is hidden before either action, so it does not cover the toasts or the dialog.
     * The result of the superclass is returned even when this method handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.check: {
                AppUtils.hideKeyboard(getActivity());
                submitForm(item);
                break;
            }
            case R.id.delete: {
                AppUtils.hideKeyboard(getActivity());
                confirmDelete(item);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the category texts and the schedule each time the fragment resumes, including
     * after the category or sub-category page is popped.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindCategorySelection();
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
        // Reset after destruction, so the fields are filled from the draft again the next time
        // views are created.
        needsInit = true;
    }

    /**
     * Caches the form's views, found once per inflated layout; initViews and the other methods
     * reach them through it.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageError;
        public final CheckBox workingHourCheck, byAppointmentCheck;
        public final TextInputEditText listName, categoryInput, subCategoryInput, descriptionInput, priceInput;
        public final TextInputLayout listNameLayout, categoryLayout, subCategoryLayout,
                descriptionLayout, priceLayout;
        public final CheckBox purchasableCheck;
        public final Button categoryButton, subCategoryButton;
        public final ListView workingHourList;

        public ViewHolder(View root) {
            scrollView = (ScrollView) root.findViewById(R.id.scroll_view);
            imagePager = (ViewPager) root.findViewById(R.id.image_pager);
            listName = (TextInputEditText) root.findViewById(R.id.list_name);
            listNameLayout = (TextInputLayout) root.findViewById(R.id.list_name_layout);
            categoryButton = (Button) root.findViewById(R.id.list_category_button);
            categoryInput = (TextInputEditText) root.findViewById(R.id.list_category);
            categoryLayout = (TextInputLayout) root.findViewById(R.id.list_category_layout);
            subCategoryButton = (Button) root.findViewById(R.id.list_sub_category_button);
            subCategoryInput = (TextInputEditText) root.findViewById(R.id.list_sub_category);
            subCategoryLayout = (TextInputLayout) root.findViewById(R.id.list_sub_category_layout);
            descriptionInput = (TextInputEditText) root.findViewById(R.id.list_description);
            descriptionLayout = (TextInputLayout) root.findViewById(R.id.list_description_layout);
            purchasableCheck = (CheckBox) root.findViewById(R.id.list_purchasable);
            priceInput = (TextInputEditText) root.findViewById(R.id.list_price);
            priceLayout = (TextInputLayout) root.findViewById(R.id.list_price_layout);
            imageError = (TextView) root.findViewById(R.id.image_error);
            workingHourCheck = (CheckBox) root.findViewById(R.id.list_service_schedule_working_hour);
            byAppointmentCheck = (CheckBox) root.findViewById(R.id.list_service_schedule_by_appointment);
            workingHourList = (ListView) root.findViewById(R.id.list_service_schedule_working_hour_group);
        }
    }
}
