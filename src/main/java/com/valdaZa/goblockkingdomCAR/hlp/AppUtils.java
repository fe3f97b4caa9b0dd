/*
 * Holds the constants the whole app shares. The server URLs are built once from
 * AppSettings.serverUrl. The app's fixed tab, type, style and category lists are enums whose order
 * matters, and the file ends with small stateless helpers. The theme helpers all read PrefsStore,
 * so a colour saved there changes toolbars, buttons, floating buttons and dialog buttons the next
 * time a screen styles them. Nothing here keeps state of its own.
 */
package com.valdaZa.goblockkingdomCAR.hlp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.valdaZa.goblockkingdomCAR.R;

import java.io.ByteArrayOutputStream;

/**
 * Request keys, server URLs, intent extras, request codes, the app's fixed lists and the small
 * view helpers that every screen shares.
 */
public class AppUtils {

    /**
     * A single constant, so every use of the topic shares the same text.
     */
    public static final String FIREBASE_TOPIC = "partner";

    // Request and response keys
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_APP_VIEW_UID = "app_view_uid";
    /** True when the request failed. */
    public static final String KEY_ERROR = "error";
    public static final String KEY_MESSAGE = "message";

    // Log labels
    public static final String LOG_RESPONSE = "RESPONSE";
    public static final String LOG_ERROR = "ERROR";
    public static final String LOG_TAG = "goblockkingdomCAR";

    // Server URLs: the server setting plus the request's tag
    public static final String URL_LOGIN = AppSettings.serverUrl + "login";
    /**
     * Each URL is fixed when this class loads. A later change to AppSettings.serverUrl is not
     * picked up until the process restarts.
     */
    public static final String URL_VIEW_MY_LIST = AppSettings.serverUrl + "view_my_list";
    public static final String URL_VIEW_MY_LIST_INFO = AppSettings.serverUrl + "view_my_list_info";
    public static final String VIEW_MY_LIST_CHILDREN_URL = AppSettings.serverUrl + "view_my_list_children";
    public static final String URL_SAVE_MY_LIST_IMAGE = AppSettings.serverUrl + "save_my_list_image";
    public static final String URL_MY_LIST_IMAGE_DELETE = AppSettings.serverUrl + "my_list_image_delete";
    public static final String URL_DELETE_LIST = AppSettings.serverUrl + "delete_list";
    public static final String URL_CREATE_MY_LIST_BLOG = AppSettings.serverUrl + "create_my_list_blog";
    public static final String UPDATE_MY_LIST_BLOG_URL = AppSettings.serverUrl + "update_my_list_blog";
    public static final String URL_CREATE_MY_LIST_PLACE = AppSettings.serverUrl + "create_my_list_place";
    public static final String UPDATE_MY_LIST_PLACE_URL = AppSettings.serverUrl + "update_my_list_place";
    public static final String URL_CREATE_MY_LIST_PPOB = AppSettings.serverUrl + "create_my_list_ppob";
    public static final String URL_UPDATE_MY_LIST_PPOB = AppSettings.serverUrl + "update_my_list_ppob";
    public static final String URL_CREATE_MY_LIST_PRODUCT = AppSettings.serverUrl + "create_my_list_product";
    public static final String URL_UPDATE_PRODUCT = AppSettings.serverUrl + "update_my_list_product";
    public static final String CREATE_LIST_SERVICE_URL = AppSettings.serverUrl + "create_my_list_service";
    public static final String UPDATE_LIST_SERVICE_URL = AppSettings.serverUrl + "update_my_list_service";
    public static final String URL_LIST_COMPONENT = AppSettings.serverUrl + "load_list_component";
    public static final String URL_LIST_SUBMENU = AppSettings.serverUrl + "load_list_submenu";
    public static final String URL_MY_LIST_PRODUCT_VARIANT_UPDATE = AppSettings.serverUrl + "my_list_product_variant_update";
    public static final String URL_MY_LIST_PRODUCT_VARIANT_DELETE = AppSettings.serverUrl + "my_list_product_variant_delete";
    public static final String URL_PARTNER_PRODUCT = AppSettings.serverUrl + "view_partner_product";
    public static final String URL_PARTNER_COMPONENT_PRODUCT = AppSettings.serverUrl + "view_partner_component_product";
    public static final String URL_ACCOUNT_SALES = AppSettings.serverUrl + "view_account_sales";
    public static final String URL_BALANCE_WITHDRAW = AppSettings.serverUrl + "balance_withdraw";
    public static final String URL_REFRESH_TOKEN = AppSettings.serverUrl + "refresh_token";
    /** Prefix of the relative image paths the server stores. */
    public static final String IMAGE_BASE_URL = AppSettings.serverUrl + "image/";

    // Intent extras
    public static final String EXTRA_COMPONENT_VIEW_UID = "extra_component_view_uid";
    public static final String EXTRA_COMPONENT_TYPE = "extra_component_type";
    public static final String EXTRA_PRESET_ID = "extra_preset_id";
    public static final String EXTRA_PRESET_NAME = "extra_preset_name";
    public static final String EXTRA_VIEW_UID = "extra_view_uid";
    public static final String EXTRA_LIST_VIEW_UID = "extra_list_view_uid";
    public static final String EXTRA_VARIANT_NAME = "extra_variant_name";
    public static final String EXTRA_PRICE = "extra_price";
    public static final String EXTRA_QUANTITY = "extra_quantity";
    public static final String EXTRA_QUANTITY_ENABLED = "extra_quantity_enabled";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_ADDRESS = "extra_address";
    /**
     * Read from the host activity's intent by OrderListFragment and OrderSellDetailFragment.
     */
    public static final String EXTRA_ORDER_VIEW_UID = "extra_order_view_uid";
    /**
     * Carries an int. OrderListFragment treats 1 as a driver order and any other value, including
     * a missing extra, as a normal order.
     */
    public static final String EXTRA_DRIVER_FLAG = "extra_driver_flag";
    public static final String EXTRA_ITEM_VIEW_UID = "extra_item_view_uid";
    public static final String EXTRA_DETAIL_VIEW_UID = "extra_detail_view_uid";
    public static final String EXTRA_TO_TYPE = "extra_to_type";
    public static final String EXTRA_TO_VIEW_UID = "extra_to_view_uid";
    public static final String EXTRA_FROM_TYPE = "extra_from_type";
    public static final String EXTRA_FROM_VIEW_UID = "extra_from_view_uid";
    /** Broadcast to the open chat screen when a message of a conversation arrives. */
    public static final String ACTION_CHAT_MESSAGE = "com.valdaZa.goblockkingdomCAR.CHAT_MESSAGE";

    // Request codes: distinct, under 0xFFFF and apart from the cropper's 203 and 204
    public static final int REQUEST_PICK_PLACE = 1001;
    public static final int REQUEST_CREATE_LIST = 1002;
    public static final int REQUEST_UPDATE_LIST = 1003;
    public static final int REQUEST_CODE_VARIANT_CREATE = 1004;
    public static final int REQUEST_CODE_VARIANT_EDIT = 1005;
    public static final int REQUEST_SELECT_COMPONENT = 1006;
    /**
     * Started by PartnerProductAdapter through its fragment, so the fragment's onActivityResult
     * receives this code.
     */
    public static final int REQUEST_EDIT_PRODUCT = 1007;
    public static final int REQUEST_ACCOUNT_BALANCE = 1008;

    /** The tabs of the partner screen, in page order. */
    public enum PartnerInfoTab {
        PRODUCT(R.string.partner_info_tab_product),
        SALES(R.string.partner_info_tab_sales);

        /**
         * A string resource id, for the caller to resolve.
         */
        private final int label;

        PartnerInfoTab(int label) {
            this.label = label;
        }

        public int getLabel() {
            return label;
        }
    }

    /** The list types, one editor tab each; a list's component type is its ordinal plus one. */
    public enum FormType {
        /**
         * Example: SERVICE has ordinal 1, so its lists carry componentType "2". Inserting a
         * constant in the middle would shift the number of every type after it.
         */
        PRODUCT(R.string.form_type_product),
        SERVICE(R.string.form_type_service),
        BLOG(R.string.form_type_blog),
        PLACE(R.string.form_type_place),
        PPOB(R.string.form_type_ppob);

        /**
         * Holds a string resource id, so getName returns an int to pass to getString.
         */
        private final int name;

        FormType(int name) {
            this.name = name;
        }

        public int getName() {
            return name;
        }
    }

    /** The ways a place shows its child lists; the position is sent as the place's style. */
    public enum ComponentStyleEnum {
        /**
         * Example: GRID_INFO is at position 2, so a place with that style sends 2 and reads back
         * with styleIndex 2.
         */
        LIST(R.string.component_style_list),
        GRID(R.string.component_style_grid),
        GRID_INFO(R.string.component_style_grid_info),
        GRID_SPACE(R.string.component_style_grid_space),
        LIST_DETAIL(R.string.component_style_list_detail);

        private final int label;

        ComponentStyleEnum(int label) {
            this.label = label;
        }

        public int getLabel() {
            return label;
        }
    }

    /**
     * Sub-categories with the ids the server uses. MyListDraft matches sub_category_id only within
     * the matched Category's array. The index it keeps is therefore the position in that array,
     * not in values().
     */
    public enum SubCategory {
        FOOD_MEAL(11, R.string.sub_category_meal),
        FOOD_DRINK(12, R.string.sub_category_drink),
        FOOD_SNACK(13, R.string.sub_category_snack),
        FASHION_MEN(21, R.string.sub_category_men),
        FASHION_WOMEN(22, R.string.sub_category_women),
        SERVICE_REPAIR(31, R.string.sub_category_repair),
        SERVICE_CLEANING(32, R.string.sub_category_cleaning),
        TRAVEL_HOTEL(41, R.string.sub_category_hotel),
        TRAVEL_TOUR(42, R.string.sub_category_tour),
        DIGITAL_PULSA(51, R.string.sub_category_pulsa),
        DIGITAL_BILL(52, R.string.sub_category_bill);

        private final int id;
        private final int name;

        SubCategory(int id, int name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public int getName() {
            return name;
        }
    }

    /** The list categories; drafts keep the index into values(), so the order stays. */
    public enum Category {
        /**
         * Example: a category_id of 4 matches TRAVEL at index 3. A sub_category_id of 42 then
         * gives subCategoryIndex 1, which is TRAVEL_TOUR.
         */
        FOOD(1, R.string.category_food, SubCategory.FOOD_MEAL, SubCategory.FOOD_DRINK, SubCategory.FOOD_SNACK),
        FASHION(2, R.string.category_fashion, SubCategory.FASHION_MEN, SubCategory.FASHION_WOMEN),
        SERVICE(3, R.string.category_service, SubCategory.SERVICE_REPAIR, SubCategory.SERVICE_CLEANING),
        TRAVEL(4, R.string.category_travel, SubCategory.TRAVEL_HOTEL, SubCategory.TRAVEL_TOUR),
        DIGITAL(5, R.string.category_digital, SubCategory.DIGITAL_PULSA, SubCategory.DIGITAL_BILL);

        private final int id;
        private final int name;
        /**
         * getSubCategories returns this array without a copy, so writing into the result changes
         * the enum for the whole app.
         */
        private final SubCategory[] subCategories;

        Category(int id, int name, SubCategory... subCategories) {
            this.id = id;
            this.name = name;
            this.subCategories = subCategories;
        }

        public int getId() {
            return id;
        }

        public int getName() {
            return name;
        }

        public SubCategory[] getSubCategories() {
            return subCategories;
        }
    }

    /**
     * True only when there is an active network that reports connected. A missing
     * ConnectivityManager or no active network counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        // Hiding needs the focused view's window token; with nothing focused, the method does
        // nothing.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The saved layout colour, or the app's primary colour when none is saved. */
    private static int themeColor(Context context) {
        // Example: when no colour is saved the store gives 0, so the primary colour from resources
        // is used. A saved value of 0 looks the same as none.
        int color = new PrefsStore(context).getLayoutColor();
        return color != 0 ? color : ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public static void styleToolbar(Activity activity, Toolbar toolbar) {
        toolbar.setBackgroundColor(themeColor(activity));
    }

    /**
     * Unlike the background colour, the font colour has no fallback: whatever PrefsStore returns
     * is used as is.
     */
    public static void styleToolbarTitle(Activity activity, TextView title) {
        title.setTextColor(new PrefsStore(activity).getLayoutColorFont());
    }

    public static void styleButton(Context context, Button button) {
        // Pairs the theme background with the saved font colour, the same pairing the toolbar and
        // its title get.
        applyThemeBackground(context, button);
        button.setTextColor(new PrefsStore(context).getLayoutColorFont());
    }

    public static void applyThemeBackground(Context context, View view) {
        view.setBackgroundColor(themeColor(context));
    }

    public static void applyThemeText(Context context, TextView text) {
        text.setTextColor(themeColor(context));
    }

    public static void applyThemeFab(Context context, FloatingActionButton fab) {
        // A floating button is coloured through its background tint list, with one colour for
        // every state.
        fab.setBackgroundTintList(ColorStateList.valueOf(themeColor(context)));
    }

    /** Colours the dialog's buttons with the theme colour once it shows. */
    public static DialogInterface.OnShowListener createDialogShowListener(final Context context, final AlertDialog dialog) {
        // Dialog buttons exist only once the dialog shows, so colouring waits for onShow. The
        // listener must be set before show() is called.
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The colour is read when the dialog shows, not when the listener is made, so a
                // colour changed in between is used.
                int color = themeColor(context);
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    // A dialog built without one of the two buttons returns null for it, and that
                    // button is skipped.
                    if (button != null) {
                        button.setTextColor(color);
                    }
                }
            }
        };
    }

    /** Scales the bitmap down, keeping its ratio, until it fits maxWidth by maxHeight. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Example: fitting a 4000x3000 bitmap into 1000x1000 gives min(0.25, 0.333) = 0.25, so the
        // result is 1000x750.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Never enlarges. An image already within bounds comes back as the same object, not a
        // copy.
        if (scale >= 1) {
            return bitmap;
        }
        // Math.max keeps each side at least 1 pixel. A very thin image could otherwise round to 0,
        // and createScaledBitmap rejects a zero size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Base64 of the bitmap compressed as PNG or JPEG after the extension. No bitmap, as when the
     * image could not be read, throws, so the upload fails instead of sending an empty image.
     */
    public static String encodeBitmap(Bitmap bitmap, String extension) {
        if (bitmap == null) {
            throw new IllegalArgumentException("The image could not be read");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any extension other than png, in any letter case, gives JPEG at quality 90. PNG ignores
        // the quality value.
        bitmap.compress("png".equalsIgnoreCase(extension) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the result on one line, so it goes into a request field without embedded
        // newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static RequestOptions imageRequestOptions() {
        // The same drawable is shown while an image loads and when the load fails; it is also the
        // image PartnerProductAdapter shows for an empty slot.
        return new RequestOptions().placeholder(R.drawable.ic_add_pic).error(R.drawable.ic_add_pic);
    }
}
