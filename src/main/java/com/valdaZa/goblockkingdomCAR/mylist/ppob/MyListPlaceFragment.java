/*
 * Builds the form for a new place entry and sends it to the server in two stages: one request
 * creates the entry, then one upload runs for each filled image slot. The form state lives in a
 * MyListDraft shared with the host MyListActivity, so the category pickers and this screen read
 * and write the same object. The sequence is: menu check item, then submitForm, then validateForm,
 * then createPlace. On success createPlace starts uploadImage for each slot. Each upload response
 * clears its slot's pending flag and calls finishIfDone, which closes the activity with RESULT_OK
 * once no slot is pending.
 */
package com.valdaZa.goblockkingdomCAR.mylist.ppob;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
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
 * 添加地点
 */

public class MyListPlaceFragment extends BaseFormFragment {

    /**
     * Views
     */

    public static class ViewHolder {
        public final ScrollView scrollView;
        public final TextInputEditText listName;
        public final TextInputEditText listDescription;
        public final TextInputEditText listOrigin;
        public final CheckBox originFlag;
        public final CheckBox hideImageFlag;
        public final Button originButton;
        public final TextInputEditText listCategory;
        public final TextInputEditText listSubCategory;
        public final FloatingActionButton fab;
        public final ViewPager imagePager;
        public final ListView workingHourGroup;
        public final TextView workingHourLabel;
        public final Spinner styleSpinner;
        public final TextInputLayout originLayout;
        public final TextInputLayout listNameLayout;
        public final TextInputLayout listCategoryLayout;
        public final TextInputLayout listSubCategoryLayout;
        public final TextInputLayout listDescriptionLayout;
        public final FrameLayout frameList;
        public final TextView imageError;
        public final Button categoryButton;
        public final Button subCategoryButton;

        /**
         * Looks up every form widget once so the rest of the fragment reaches them through fields.
         * onCreateView also stores this holder as the root view's tag.
         */
        public ViewHolder(View view) {
            scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
            imagePager = (ViewPager) view.findViewById(R.id.image_pager);
            imageError = (TextView) view.findViewById(R.id.image_error);
            listName = (TextInputEditText) view.findViewById(R.id.list_name);
            listNameLayout = (TextInputLayout) view.findViewById(R.id.list_name_layout);
            categoryButton = (Button) view.findViewById(R.id.list_category_button);
            listCategory = (TextInputEditText) view.findViewById(R.id.list_category);
            listCategoryLayout = (TextInputLayout) view.findViewById(R.id.list_category_layout);
            subCategoryButton = (Button) view.findViewById(R.id.list_sub_category_button);
            listSubCategory = (TextInputEditText) view.findViewById(R.id.list_sub_category);
            listSubCategoryLayout = (TextInputLayout) view.findViewById(R.id.list_sub_category_layout);
            listDescription = (TextInputEditText) view.findViewById(R.id.list_description);
            listDescriptionLayout = (TextInputLayout) view.findViewById(R.id.list_description_layout);
            workingHourLabel = (TextView) view.findViewById(R.id.list_place_schedule_working_hour_label);
            workingHourGroup = (ListView) view.findViewById(R.id.list_place_schedule_working_hour_group);
            originButton = (Button) view.findViewById(R.id.list_origin_button);
            listOrigin = (TextInputEditText) view.findViewById(R.id.list_origin);
            originLayout = (TextInputLayout) view.findViewById(R.id.list_origin_layout);
            fab = (FloatingActionButton) view.findViewById(R.id.list_fab);
            frameList = (FrameLayout) view.findViewById(R.id.frame_list);
            styleSpinner = (Spinner) view.findViewById(R.id.component_style_spinner);
            originFlag = (CheckBox) view.findViewById(R.id.list_origin_flag);
            hideImageFlag = (CheckBox) view.findViewById(R.id.list_hide_image_flag);
        }
    }

    /**
     * 各种字符串数组
     */

    private static final String[] sDayNames;

    /**
     * sDayNames and the four key arrays below are parallel arrays. Index i names the same weekday
     * in each, and that index matches mListForm.workingHours[i] when createPlace builds the
     * request.
     */
    private static final String[] sDayStartHourKeys;

    private static final String[] sDayStartMinuteKeys;

    private static final String[] sDayEndHourKeys;

    private static final String[] sDayEndMinuteKeys;

    static {
        // Each array needs exactly seven entries, because createPlace and validateForm loop over i
        // from 0 to 6 and index these arrays directly.
        sDayNames = new String[]{
                "day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7",
        };
        sDayStartHourKeys = new String[]{
                "day1_start_hour", "day2_start_hour", "day3_start_hour",
                "day4_start_hour", "day5_start_hour", "day6_start_hour", "day7_start_hour"
        };
        sDayStartMinuteKeys = new String[]{
                "day1_start_minute", "day2_start_minute", "day3_start_minute",
                "day4_start_minute", "day5_start_minute", "day6_start_minute", "day7_start_minute"
        };
        sDayEndHourKeys = new String[]{
                "day1_end_hour", "day2_end_hour", "day3_end_hour",
                "day4_end_hour", "day5_end_hour", "day6_end_hour", "day7_end_hour"
        };
        sDayEndMinuteKeys = new String[]{
                "day1_end_minute", "day2_end_minute", "day3_end_minute",
                "day4_end_minute", "day5_end_minute", "day6_end_minute", "day7_end_minute"
        };
    }

    /**
     * Tag used for the Log.d and Log.e calls in the request callbacks.
     */
    private static final String sLogTag = MyListPlaceFragment.class.getSimpleName();

    /**
     * Fields
     */

    private MyListDraft mListForm;

    // 界面
    private View mMyListPlaceView;
    /**
     * Rebuilt on every onCreateView, so it always points at the widgets of the current view
     * instance.
     */
    private ViewHolder mViews;

    /**
     * Created non-cancelable in setupViews. finishIfDone reads isShowing() to decide whether
     * uploads are still in flight, and a user-dismissed dialog would make the first upload
     * response close the screen.
     */
    private ProgressDialog mProgress;

    /**
     * Controls whether onCreateView loads the saved category and resets the schedule. It is false
     * only between the first view creation and onDestroy.
     */
    private boolean mFirstInit = true;

    // 请求
    private StringRequest mListRequest;

    // 存储
    private PrefsStore session;

    // 图片处理
    private ImageListAdapter mImagesAdapter;
    /**
     * Slot index that the next crop result is written to. It is set through setImageIndex before a
     * crop is started, and read in onActivityResult.
     */
    private int mImagePosition;

    /**
     * Methods
     */

    public MyListPlaceFragment() {
        super();
        setHasOptionsMenu(true);
    }

    /**
     * Disables the menu item at once so a second tap can't send a duplicate request. Every path
     * that does not start createPlace falls through to re-enable it at the end. On the request
     * path the callbacks re-enable it instead.
     */
    private void submitForm(final MenuItem item) {
        item.setEnabled(false);
        if (validateForm()) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    // The text fields are copied into the draft only here, after validation, so
                    // getParams in createPlace reads the submitted values and not the live
                    // widgets.
                    String listName = mViews.listName.getText().toString();
                    String listDescription = mViews.listDescription.getText().toString();
                    mListForm.title = listName;
                    mListForm.content = listDescription;
                    mListForm.hideImageFlag = mViews.hideImageFlag.isChecked();
                    mListForm.originFlag = mViews.originFlag.isChecked();

                    // The draft's flag is taken from the checkbox just above, so this also checks
                    // the address for the state the user sees at submit time.
                    if (mListForm.originFlag && mListForm.originAddress == null) {
                        Toast.makeText(
                                getContext(),
                                R.string.my_list_form_place_origin_error,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The category is saved before the request is sent, so the next first view
                        // creation can reload it through loadCategory even if the request fails.
                        session.saveCategory(mListForm);
                        // Returns without re-enabling the item. It stays disabled until a
                        // createPlace or upload callback reports failure, or until the activity
                        // finishes.
                        createPlace(item);
                        return;
                    }
                } else {
                    Toast.makeText(
                            getContext(),
                            R.string.not_login_error,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(
                        getContext(),
                        R.string.no_connection_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
        item.setEnabled(true);
    }

    /**
     * Sends the image in slot position for the entry identified by viewUid. Each call overwrites
     * mListRequest, so that field ends up holding the last request started. Success, a server
     * error flag, a parse failure and a network error all clear imageUploading[position] and call
     * finishIfDone. A failed upload therefore still counts as finished for closing the screen.
     */
    private void uploadImage(final MenuItem item, final String viewUid,
                             final String title, final int position) {
        mProgress.setMessage(getResources().getString(R.string.upload_image));
        // Several uploads can call this one after another. showProgress only shows the dialog if
        // it is not already visible.
        showProgress();

        mListRequest = new StringRequest(
                Request.Method.POST,
                AppUtils.URL_SAVE_MY_LIST_IMAGE,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(sLogTag, String.format("[%s][%s] %s", "save_my_list_image",
                                AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                String errorMsg = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(sLogTag, String.format("[%s][%s] %s", "save_my_list_image",
                                        AppUtils.LOG_ERROR, errorMsg));
                                // The item is re-enabled here, but the slot is still marked done
                                // below. The screen can therefore close even if some uploads
                                // failed.
                                item.setEnabled(true);
                            }
                            mListForm.imageUploading[position] = false;
                            finishIfDone();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                            mListForm.imageUploading[position] = false;
                            finishIfDone();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(sLogTag, String.format("[%s][%s] %s", "save_my_list_image",
                                AppUtils.LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                        mListForm.imageUploading[position] = false;
                        finishIfDone();
                    }
                }
        ) {
            // Volley calls getParams when it builds the request body, not when the request object
            // is created. The image is therefore read, resized and encoded at send time, using the
            // URI currently stored in the slot.
            @Override
            protected Map<String, String> getParams() {
                Bitmap myBitmap = null;
                // The extension is taken from the file path of the slot's URI. The same value is
                // sent as image_type and passed to encodeBitmap, so both describe the same format.
                String extension = MimeTypeMap.getFileExtensionFromUrl(
                        Uri.fromFile(new File(mListForm.imageUris[position].getPath())).toString());

                try {
                    // If decoding throws IOException, the stack trace is printed and myBitmap
                    // stays null when it is passed to encodeBitmap below.
                    myBitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(), mListForm.imageUris[position]);

                    // 调整图片尺寸
                    myBitmap = AppUtils.resizeBitmap(myBitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String myImageContent = AppUtils.encodeBitmap(myBitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("title", title);
                params.put("view_uid", viewUid);
                params.put("image", myImageContent);
                params.put("image_type", extension);
                // The slot index is sent as text, so the server can keep image order. For example,
                // slot 2 sends "2" even if slot 1 is empty.
                params.put("position", String.valueOf(position));
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(mListRequest, "save_my_list_image");
    }

    /**
     * Posts the entry's fields to the create endpoint and, on success, starts the image stage. On
     * an error flag, a JSON parse failure or a network error, the item is re-enabled so the user
     * can retry. The draft and the saved category stay as they were.
     */
    private void createPlace(final MenuItem item) {
        mListRequest = new StringRequest(
                Request.Method.POST,
                AppUtils.URL_CREATE_MY_LIST_PLACE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(sLogTag, String.format("[%s][%s] %s", "create_my_list_place",
                                AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean(AppUtils.KEY_ERROR);
                            if (!error) {
                                if (!jsonObject.isNull("list")) {
                                    JSONObject list = jsonObject.getJSONObject("list");
                                    String viewUid = list.getString("view_uid");
                                    String title = list.getString("title");
                                    // A fresh all-false array is created before any upload starts,
                                    // so flags left over from an earlier attempt can't hold
                                    // finishIfDone back.
                                    mListForm.imageUploading = new boolean[MyListDraft.IMAGE_COUNT];

                                    for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                                        // Each filled slot is marked pending before its upload is
                                        // queued. Example with slots 0 and 2 filled: the flags
                                        // become [true,false,true,...]. When slot 0 answers,
                                        // finishIfDone still sees slot 2 pending and returns. When
                                        // slot 2 answers, every flag is false, so the dialog is
                                        // dismissed and the activity finishes.
                                        if (mListForm.imageUris[i] != null) {
                                            mListForm.imageUploading[i] = true;
                                            uploadImage(item, viewUid, title, i);
                                        } else {
                                            mListForm.imageUploading[i] = false;
                                        }
                                    }
                                    // Runs once after the loop. If no slot was filled, no upload
                                    // called showProgress, so the dialog is not showing and
                                    // finishIfDone closes the screen immediately.
                                    finishIfDone();
                                } else {
                                    // A success response without a "list" object skips the image
                                    // stage and closes with RESULT_OK straight away.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMsg = jsonObject.getString(AppUtils.KEY_MESSAGE);
                                Log.e(sLogTag, String.format("[%s][%s] %s", "create_my_list_place",
                                        AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(
                                        getContext(),
                                        errorMsg,
                                        Toast.LENGTH_SHORT)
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
                        Log.e(sLogTag, String.format("[%s][%s] %s", "create_my_list_place",
                                AppUtils.LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("component_view_uid", mListForm.componentViewUid);
                params.put("title", mListForm.title);
                params.put("content", mListForm.content);
                // Assumes both indexes are valid positions. validateForm rejects -1 for either,
                // and the sub-category index is looked up inside the chosen category's own
                // sub-category array.
                params.put("category_id", String.valueOf(
                        AppUtils.Category.values()[mListForm.categoryIndex].getId()));
                params.put("sub_category_id", String.valueOf(
                        AppUtils.Category.values()[mListForm.categoryIndex]
                                .getSubCategories()[mListForm.subCategoryIndex].getId()));
                // purchasable, price, workingHour and byAppointment are not set by this fragment.
                // They are sent as whatever the shared draft already holds, with booleans as "1"
                // or "0".
                params.put("purchasable", mListForm.purchasable ? "1" : "0");
                params.put("price", String.valueOf(mListForm.price));
                params.put("working_hour", mListForm.workingHour ? "1" : "0");
                params.put("by_appointment", mListForm.byAppointment ? "1" : "0");
                params.put("hide_image_flag", mListForm.hideImageFlag ? "1" : "0");
                params.put("set_origin_flag", mListForm.originFlag ? "1" : "0");
                // Address, coordinates and all seven days of hours are sent only when the origin
                // flag is on. Otherwise the request carries none of these keys.
                if (mListForm.originFlag) {
                    params.put("origin_address", mListForm.originAddress);
                    params.put("origin_lat", String.valueOf(mListForm.originLat));
                    params.put("origin_lng", String.valueOf(mListForm.originLng));
                    // Example for i = 0: the keys day_1, day1_start_hour, day1_start_minute,
                    // day1_end_hour and day1_end_minute are filled from workingHours[0]. Disabled
                    // days are still sent, with "0" under their day key.
                    for (int i = 0; i < 7; i++) {
                        params.put(sDayNames[i],
                                mListForm.workingHours[i].enabled ? "1" : "0");
                        params.put(sDayStartHourKeys[i],
                                String.valueOf(mListForm.workingHours[i].startHour));
                        params.put(sDayStartMinuteKeys[i],
                                String.valueOf(mListForm.workingHours[i].startMinute));
                        params.put(sDayEndHourKeys[i],
                                String.valueOf(mListForm.workingHours[i].endHour));
                        params.put(sDayEndMinuteKeys[i],
                                String.valueOf(mListForm.workingHours[i].endMinute));
                    }
                }
                // The spinner position is sent as the style value. This only works because
                // setupViews fills the spinner in ComponentStyleEnum.values() order.
                params.put("style",
                        String.valueOf(mViews.styleSpinner.getSelectedItemPosition()));
                // parent_view_uid is omitted entirely when the draft has no parent, rather than
                // sent as an empty value.
                if (mListForm.parentViewUid != null) {
                    params.put("parent_view_uid", mListForm.parentViewUid);
                }
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(
                mListRequest, "create_my_list_place");
    }

    /**
     * Runs on every view creation. It wires the new widgets to the shared draft and builds the
     * adapters and listeners. It must run before the first-init block in onCreateView, because
     * that block uses mListForm and session assigned here.
     */
    private void setupViews() {
        // mListForm is taken from the host only when the host is a MyListActivity. Under any other
        // host it keeps its previous value.
        if (getActivity() instanceof MyListActivity) {
            mListForm = ((MyListActivity) getActivity()).getList();
        }

        session = new PrefsStore(getActivity());

        // Category
        mViews.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategory();
            }
        });

        mViews.subCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubCategory();
            }
        });

        // Dialog
        mProgress = new ProgressDialog(getActivity());
        // The dialog is made non-cancelable; see the note on mProgress for why finishIfDone
        // depends on it staying up.
        mProgress.setCancelable(false);

        // 图片
        mImagesAdapter = new ImageListAdapter(getContext(), mListForm, this, mListRequest, session);
        mViews.imagePager.setAdapter(mImagesAdapter);

        // 错误输入检测
        mViews.listName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 空
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 空
            }

            @Override
            public void afterTextChanged(Editable s) {
                mViews.listNameLayout.setErrorEnabled(false);
            }
        });

        mViews.listDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 空
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 空
            }

            @Override
            public void afterTextChanged(Editable s) {
                mViews.listDescriptionLayout.setErrorEnabled(false);
            }
        });

        mViews.listCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 空
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 空
            }

            @Override
            public void afterTextChanged(Editable s) {
                mViews.listCategoryLayout.setErrorEnabled(false);
            }
        });

        mViews.listSubCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 空
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 空
            }

            @Override
            public void afterTextChanged(Editable s) {
                mViews.listSubCategoryLayout.setErrorEnabled(false);
            }
        });

        // 营业时间
        setupSchedule();

        // 位置
        mViews.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPlace();
            }
        });
        mViews.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(
                        getContext(),
                        R.string.my_list_form_place_add_on_create,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });

        // 风格
        if (getContext() != null) {
            // Builds the spinner labels in enum order, so spinner position i always corresponds to
            // ComponentStyleEnum.values()[i].
            int num = AppUtils.ComponentStyleEnum.values().length;
            String[] items = new String[num];
            for (int i = 0; i < num; i++) {
                items[i] = getString(AppUtils.ComponentStyleEnum.values()[i].getLabel());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getContext(),
                    R.layout.spinner_item_my_component_list_style,
                    items);
            adapter.setDropDownViewResource(
                    R.layout.spinner_dropdown_item_my_component_list_style);
            mViews.styleSpinner.setAdapter(adapter);
            // Each new view starts at style 0. The choice is only read at submit time in
            // createPlace.
            mViews.styleSpinner.setSelection(0);
        }

        // 设置原点
        mViews.originFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateOriginVisibility();
            }
        });
        // Called once directly so the origin and working-hour widgets match the checkbox state
        // before the user touches it; the listener only reacts to later changes.
        updateOriginVisibility();

        AppUtils.styleButton(getContext(), mViews.categoryButton);
        AppUtils.styleButton(getContext(), mViews.subCategoryButton);
        AppUtils.styleButton(getContext(), mViews.originButton);
        AppUtils.applyThemeFab(getContext(), mViews.fab);
        // With the premium icon setting on, the FAB uses the black plus drawable. The same setting
        // selects the black menu in onCreateOptionsMenu.
        if (session.isPremiumIconEnabled()) {
            mViews.fab.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * Shows and enables the origin field, its button and the working-hour list only while the
     * origin checkbox is ticked. It clears any origin error either way. GONE, rather than
     * INVISIBLE, also removes their space from the scrolling form.
     */
    private void updateOriginVisibility() {
        boolean isChecked = mViews.originFlag.isChecked();
        if (isChecked) {
            mViews.listOrigin.setVisibility(View.VISIBLE);
            mViews.originButton.setVisibility(View.VISIBLE);
            mViews.originLayout.setVisibility(View.VISIBLE);
            mViews.workingHourGroup.setVisibility(View.VISIBLE);
            mViews.workingHourLabel.setVisibility(View.VISIBLE);
        } else {
            mViews.listOrigin.setVisibility(View.GONE);
            mViews.originButton.setVisibility(View.GONE);
            mViews.originLayout.setVisibility(View.GONE);
            mViews.workingHourGroup.setVisibility(View.GONE);
            mViews.workingHourLabel.setVisibility(View.GONE);
        }
        mViews.listOrigin.setEnabled(isChecked);
        mViews.originButton.setEnabled(isChecked);
        mViews.originLayout.setErrorEnabled(false);
        mViews.workingHourGroup.setEnabled(isChecked);
    }

    /**
     * The adapter is given the draft's workingHours array itself. Entries later replaced in that
     * array are what the list shows and what validateForm and createPlace read.
     */
    private void setupSchedule() {
        WorkingHoursAdapter adapter = new WorkingHoursAdapter(
                getActivity(),
                R.layout.frame_schedule_working_hour,
                mListForm.workingHours);
        mViews.workingHourGroup.setAdapter(adapter);
    }

    /**
     * Copies draft values back into the widgets. It is called from onResume, so choices made in
     * the category screens or the place picker appear when this fragment comes back.
     */
    private void restoreFields() {

        // 类别
        if (mListForm.categoryIndex != -1) {
            mViews.listCategory.setText(
                    AppUtils.Category.values()[mListForm.categoryIndex].getName());
        } else {
            mViews.listCategory.setText(null);
        }
        // When a sub-category is set, this assumes categoryIndex is also valid, because the name
        // is looked up in that category's sub-category array.
        if (mListForm.subCategoryIndex != -1) {
            mViews.listSubCategory.setText(
                    AppUtils.Category.values()[mListForm.categoryIndex]
                            .getSubCategories()[mListForm.subCategoryIndex].getName());
        } else {
            mViews.listSubCategory.setText(null);
        }

        // 图片
        mViews.imagePager.setAdapter(mImagesAdapter);

        // 位置
        mViews.listOrigin.setText(mListForm.originAddress);
    }

    /**
     * Replaces this fragment in R.id.container with the category picker and adds the transaction
     * to the back stack. Pressing back recreates this fragment's view through onCreateView, with
     * mFirstInit already false.
     */
    private void openCategory() {
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        CategoryFragment fragment = new CategoryFragment();
        // The four animations apply, in order, to the entering fragment, the leaving fragment, and
        // the two directions when the back stack is popped.
        fragmentTransaction.setCustomAnimations(
                R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    private void openSubCategory() {
        AppUtils.hideKeyboard(getActivity());

        // The sub-category list depends on the chosen category, so the picker opens only after a
        // category index is set. Otherwise a toast is shown instead.
        if (mListForm.categoryIndex != -1) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            SubCategoryFragment fragment = new SubCategoryFragment();
            fragmentTransaction.setCustomAnimations(
                    R.anim.my_list_animation_enter, R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
            fragmentTransaction.commit();
        } else {
            Toast.makeText(getContext(),
                    R.string.my_list_form_not_select_category,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void pickPlace() {
        // Started from the fragment, not the activity, so the result comes back to this fragment's
        // onActivityResult under REQUEST_PICK_PLACE.
        startActivityForResult(
                new Intent(getContext(), PlacePickerAct.class),
                AppUtils.REQUEST_PICK_PLACE);
    }

    /**
     * Checks every rule without stopping at the first failure, so all field errors appear
     * together. The exception is the working-hour checks, which run only when everything before
     * them passed and stop after one toast.
     */
    private boolean validateForm() {
        // 字符串
        String errorFormat = getString(R.string.form_error_empty);
        String errorMinLength = getString(R.string.form_error_min_length);

        boolean valid = true;

        // 标题
        String listNameField = getString(R.string.my_list_form_product_name);
        int listNameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Example: with a minimum of 5, an empty name gets the "empty" message. A 3-character name
        // gets the min-length message formatted with the field label and 5, and a 5-character name
        // passes.
        if (mViews.listName.length() == 0) {
            mViews.listNameLayout.setError(String.format(errorFormat, listNameField));
            valid = false;
        } else if (mViews.listName.length() < listNameMinLength) {
            mViews.listNameLayout.setError(
                    String.format(errorMinLength, listNameField, listNameMinLength));
            valid = false;
        }

        // 描述
        String listDescriptionField = getString(R.string.my_list_form_product_description);
        int listDescriptionMinLength =
                getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (mViews.listDescription.length() == 0) {
            mViews.listDescriptionLayout.setError(String.format(errorFormat, listDescriptionField));
            valid = false;
        } else if (mViews.listDescription.length() < listDescriptionMinLength) {
            mViews.listDescriptionLayout.setError(
                    String.format(errorMinLength, listDescriptionField, listDescriptionMinLength));
            valid = false;
        }

        // 主要类别
        String listCategoryField = getString(R.string.my_list_form_product_category);
        // Category and sub-category are checked through the draft's indexes, not the text fields,
        // because the pickers set the indexes.
        if (mListForm.categoryIndex == -1) {
            mViews.listCategoryLayout.setError(String.format(errorFormat, listCategoryField));
            valid = false;
        }

        // 子类别
        String listSubCategoryField = getString(R.string.my_list_form_product_sub_category);
        if (mListForm.subCategoryIndex == -1) {
            mViews.listSubCategoryLayout.setError(String.format(errorFormat, listSubCategoryField));
            valid = false;
        }

        // 第一张图片应该是已经填写了的
        if (mListForm.imageUris[0] == null) {
            String imageField = getString(R.string.my_list_form_image);
            mViews.imageError.setVisibility(View.VISIBLE);
            mViews.imageError.setText(String.format(errorFormat, imageField));
            valid = false;
        }

        if (mViews.originFlag.isChecked()) {
            // 工作时间
            String listScheduleWorkingHourStartTimeField =
                    getString(R.string.my_list_form_schedule_working_hour_start_time);
            String listScheduleWorkingHourEndTimeField =
                    getString(R.string.my_list_form_schedule_working_hour_end_time);
            // The `valid` test in each condition below means the first bad value found ends the
            // scan. Only one toast is shown for the working hours.
            if (valid) {
                for (int i = 0; i < 7; i++) {
                    // Hours from 0 to 24 and minutes from 0 to 60 are accepted, and -1 marks an
                    // unset value. Example: if day index 2 is enabled with startHour -1, the toast
                    // names the start-time label and working_hour_days[2], valid becomes false,
                    // and the remaining checks are skipped.
                    if (mListForm.workingHours[i].enabled && valid &&
                            (mListForm.workingHours[i].startHour == -1 || mListForm.workingHours[i].startHour > 24)) {
                        Toast.makeText(getActivity(),
                                String.format(
                                        getString(R.string.my_list_place_time_error),
                                        listScheduleWorkingHourStartTimeField,
                                        getResources().getStringArray(R.array.working_hour_days)[i]),
                                Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                    if (mListForm.workingHours[i].enabled && valid &&
                            (mListForm.workingHours[i].startMinute == -1 || mListForm.workingHours[i].startMinute > 60)) {
                        Toast.makeText(getActivity(),
                                String.format(
                                        getString(R.string.my_list_place_time_error),
                                        listScheduleWorkingHourStartTimeField,
                                        getResources().getStringArray(R.array.working_hour_days)[i]),
                                Toast.LENGTH_SHORT).show();
                        valid = false;
                    }

                    if (mListForm.workingHours[i].enabled && valid &&
                            (mListForm.workingHours[i].endHour == -1 || mListForm.workingHours[i].endHour > 24)) {
                        Toast.makeText(getActivity(),
                                String.format(
                                        getString(R.string.my_list_place_time_error),
                                        listScheduleWorkingHourEndTimeField,
                                        getResources().getStringArray(R.array.working_hour_days)[i]),
                                Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                    if (mListForm.workingHours[i].enabled && valid &&
                            (mListForm.workingHours[i].endMinute == -1 || mListForm.workingHours[i].endMinute > 60)) {
                        Toast.makeText(getActivity(),
                                String.format(
                                        getString(R.string.my_list_place_time_error),
                                        listScheduleWorkingHourEndTimeField,
                                        getResources().getStringArray(R.array.working_hour_days)[i]),
                                Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                }
            }
            // The address check does not depend on `valid`, so a missing origin is reported even
            // when an earlier field already failed.
            if (mListForm.originAddress == null) {
                Toast.makeText(getContext(),
                        R.string.my_list_form_place_origin_error,
                        Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Closes the screen with RESULT_OK unless the progress dialog is showing and some slot in
     * imageUploading is still true. Only uploadImage shows the dialog, so when no upload ran, the
     * screen closes on the first call.
     */
    private void finishIfDone() {
        // 检查图片是否传完或者根本没有
        if (mProgress.isShowing()) {
            boolean imagesDone = true;
            for (int i = 0; i < MyListDraft.IMAGE_COUNT; i++) {
                if (mListForm.imageUploading[i]) {
                    imagesDone = false;
                    break;
                }
            }
            if (!imagesDone) {
                return;
            }
        }

        // Dismissing before finish keeps the dialog from outliving the activity's window.
        mProgress.dismiss();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Guards against calling show on a dialog that is already visible, since each image upload
     * calls this method.
     */
    private void showProgress() {
        if (!mProgress.isShowing()) {
            mProgress.show();
        }
    }

    /**
     * Records which image slot the next crop result belongs to. onActivityResult writes the
     * cropped URI to mListForm.imageUris at this index.
     */
    @Override
    public void setImageIndex(int index) {
        mImagePosition = index;
    }

    /**
     * Handles two results: a crop from the image cropper, and a place from PlacePickerAct. Any
     * other request code is passed to super only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 图片裁剪结果
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The cropped URI replaces whatever the slot held. Resetting the adapter makes the
                // pager show the new image.
                mListForm.imageUris[mImagePosition] = result.getUri();
                mViews.imagePager.setAdapter(mImagesAdapter);
                // Only slot 0 is required, so only a new first image hides the image error.
                // INVISIBLE keeps the error's space in the layout.
                if (mImagePosition == 0) {
                    mViews.imageError.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception exception = result.getError();
                Log.e(AppUtils.LOG_TAG, exception.getMessage());
            }
        } else if (requestCode == AppUtils.REQUEST_PICK_PLACE) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing coordinate extras fall back to 0. A missing address leaves originAddress
                // null, which validateForm then reports.
                mListForm.originLat = data.getDoubleExtra(AppUtils.EXTRA_LATITUDE, 0);
                mListForm.originLng = data.getDoubleExtra(AppUtils.EXTRA_LONGITUDE, 0);
                mListForm.originAddress = data.getStringExtra(AppUtils.EXTRA_ADDRESS);
            }
        }
    }

    /**
     * Resets mFirstInit, so a new instance, including one recreated by the system, reloads the
     * category on its first view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirstInit = true;
    }

    /**
     * Chooses the menu resource by the premium icon setting. The item with id check is the one
     * onOptionsItemSelected treats as submit.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        if (session.isPremiumIconEnabled()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    /**
     * Rebuilds the holder and wiring on every view creation. The draft reload and the schedule
     * reset run only on the first one.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMyListPlaceView = inflater.inflate(R.layout.fragment_my_list_place, container, false);
        mViews = new ViewHolder(mMyListPlaceView);
        // The holder is stored as the root view's tag, so code holding the view can reach the same
        // widget references.
        mMyListPlaceView.setTag(mViews);

        setupViews();

        // 仅在首次创建视图时初始化
        if (mFirstInit) {
            // setupViews must run first because it assigns mListForm and session, which loadCategory
            // needs. The flag is reset in onCreate and onDestroy, so the category is loaded once per
            // fragment instance, not on each view recreation from the back stack.
            mFirstInit = false;
            session.loadCategory(mListForm);
            restoreFields();
            // Runs after loadCategory and restoreFields, so all seven days start as fresh
            // WorkingHour objects whatever the draft held. The entries are replaced inside the
            // same array the schedule adapter was given.
            for (int i = 0; i < 7; i++) {
                mListForm.workingHours[i] = new WorkingHour();
            }
        }

        return mMyListPlaceView;
    }

    /**
     * Cancels the request held in mListRequest, then lets the base class run its own teardown
     * before mFirstInit is reset.
     */
    @Override
    public void onDestroy() {
        // Cancelled when the screen is destroyed, not when it stops, so a save or upload that
        // finishes while the user is away still closes the screen. BaseFormFragment cancels
        // every image upload, not only the request the field holds last.
        if (mListRequest != null) {
            mListRequest.cancel();
        }
        super.onDestroy();
        mFirstInit = true;
    }

    /**
     * Only the check item submits the form. super's result is still returned for every item,
     * including the handled one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            AppUtils.hideKeyboard(getActivity());
            submitForm(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the widgets from the draft each time the fragment becomes active again.
     */
    @Override
    public void onResume() {
        super.onResume();
        restoreFields();
    }

    /**
     * Saves the scroll offsets as a two-element array in [x, y] order under SCROLL_POSITION, which
     * onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int[] scrollPosition = new int[]{
                mViews.scrollView.getScrollX(),
                mViews.scrollView.getScrollY()
        };
        outState.putIntArray("SCROLL_POSITION", scrollPosition);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray("SCROLL_POSITION");
            if (scrollPosition != null) {
                // Posting delays the scroll until after the pending layout pass, when the
                // ScrollView's content has a measured size to scroll within.
                mViews.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mViews.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }
}
