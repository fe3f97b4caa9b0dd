/*
 * One mutable object serves both as the form an editor fills in and as a parsed server row. The
 * no-argument constructor gives an empty draft with seven working-hour entries. The JSON
 * constructor fills every field from a server object and goes through fromJsonArray for child
 * lists. Missing or empty text becomes null, missing indices -1 and missing flags false. Images
 * sit in fixed slots, with server paths, local uris and upload state at the same index.
 */
package com.valdaZa.goblockkingdomCAR.model;

import android.net.Uri;

import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shared form state of one list, and a row of the lists that the server returns. Every index
 * is -1 until something is chosen.
 */
public class MyListDraft {

    /**
     * Every image array below is sized by this, and the JSON constructor drops server images
     * beyond this count.
     */
    public static final int IMAGE_COUNT = 5;

    public String id;
    public String viewUid;
    public String componentViewUid;
    /** The list's type: a FormType ordinal plus one, as text. */
    public String componentType;
    public String componentName;
    public String presetId;
    public String presetName;
    public int listMode;

    public String title;
    public String content;
    public int categoryIndex = -1;
    public int subCategoryIndex = -1;
    public int provinceIndex = -1;
    public int cityIndex = -1;
    public int districtIndex = -1;
    public String provinceName;
    public String cityName;
    public String districtName;

    public boolean purchasable;
    public long price;
    public int weight;
    public int quantity;
    public boolean useVariant;
    /** 1 when the list's component keeps a quantity. */
    public int useQuantity;
    /** 1 when the list keeps a quantity. */
    public int stockType;
    public ArrayList<ProductVariant> variants = new ArrayList<>();

    public boolean workingHour;
    public boolean byAppointment;
    /**
     * Index 0 holds day 1 of the server keys. Every constructor fills all seven entries, so no
     * slot is ever null.
     */
    public WorkingHour[] workingHours = new WorkingHour[7];

    public boolean hideImageFlag;
    public boolean originFlag;
    public String originAddress;
    public double originLat;
    public double originLng;
    public int styleIndex = -1;
    public ArrayList<MyListDraft> children = new ArrayList<>();
    public int currentPage;
    public int totalPages;

    /** The parent list (the "submenu") and its name; null means none. */
    public String parentViewUid;
    public String submenuName;
    public boolean changeComponentViewUid;
    public boolean changeParentViewUid;

    /** Server paths, relative to AppUtils.IMAGE_BASE_URL. */
    public String[] imageUrls = new String[IMAGE_COUNT];
    /** Images cropped on this device, not yet uploaded. */
    public Uri[] imageUris = new Uri[IMAGE_COUNT];
    /** True while the slot's upload runs. */
    public boolean[] imageUploading = new boolean[IMAGE_COUNT];

    public MyListDraft() {
        for (int i = 0; i < workingHours.length; i++) {
            workingHours[i] = new WorkingHour();
        }
    }

    /**
     * Reads a list as the server sends it.
     */
    public MyListDraft(JSONObject json, int mode) throws JSONException {
        // Starts from the empty draft, so every field the JSON lacks keeps its default.
        this();
        listMode = mode;
        // The only required key: a missing view_uid throws JSONException and the whole row fails
        // to parse.
        viewUid = json.getString("view_uid");
        componentViewUid = optText(json, "component_view_uid");
        componentType = optText(json, "component_type");
        componentName = optText(json, "component_name");
        title = optText(json, "title");
        content = optText(json, "content");

        AppUtils.Category[] categories = AppUtils.Category.values();
        for (int i = 0; i < categories.length; i++) {
            // Example: category_id 2 matches FASHION at index 1, and sub_category_id 22 then sets
            // subCategoryIndex to 1. An unknown category id leaves both indices at -1. A sub id
            // from another category leaves only subCategoryIndex at -1.
            if (categories[i].getId() == json.optInt("category_id", -1)) {
                categoryIndex = i;
                AppUtils.SubCategory[] subCategories = categories[i].getSubCategories();
                for (int j = 0; j < subCategories.length; j++) {
                    if (subCategories[j].getId() == json.optInt("sub_category_id", -1)) {
                        subCategoryIndex = j;
                    }
                }
            }
        }
        provinceIndex = json.optInt("province", -1);
        cityIndex = json.optInt("city", -1);
        districtIndex = json.optInt("district", -1);
        provinceName = optText(json, "province_name");
        cityName = optText(json, "city_name");
        districtName = optText(json, "district_name");

        // Server booleans arrive as 0 or 1. Anything other than 1, including a missing key, reads
        // as false.
        purchasable = json.optInt("purchasable") == 1;
        price = json.optLong("price");
        weight = json.optInt("weight");
        quantity = json.optInt("quantity");
        useVariant = json.optInt("use_variant") == 1;
        stockType = json.optInt("stock_type");
        // Without the array, variants stays the empty list it was created with, never null.
        if (json.optJSONArray("list_product_variant") != null) {
            variants = VariantParser.parse(json.getJSONArray("list_product_variant"));
        }

        workingHour = json.optInt("working_hour") == 1;
        byAppointment = json.optInt("by_appointment") == 1;
        // Keys run day_1 to day_7, with times such as day1_start_hour. A missing time reads as -1,
        // the same unset value the indices use.
        for (int day = 1; day <= workingHours.length; day++) {
            WorkingHour hours = workingHours[day - 1];
            hours.enabled = json.optInt("day_" + day) == 1;
            hours.startHour = json.optInt("day" + day + "_start_hour", -1);
            hours.startMinute = json.optInt("day" + day + "_start_minute", -1);
            hours.endHour = json.optInt("day" + day + "_end_hour", -1);
            hours.endMinute = json.optInt("day" + day + "_end_minute", -1);
        }

        hideImageFlag = json.optInt("hide_image_flag") == 1;
        originFlag = json.optInt("set_origin_flag") == 1;
        originAddress = optText(json, "origin_address");
        // Missing coordinates default to 0, not -1.
        originLat = json.optDouble("origin_lat", 0);
        originLng = json.optDouble("origin_lng", 0);
        styleIndex = json.optInt("style", -1);
        // Children are parsed with mode 2 like any other row. Each child may carry its own
        // list_children, which is parsed the same way.
        if (json.optJSONArray("list_children") != null) {
            fromJsonArray(json.getJSONArray("list_children"), children);
        }
        currentPage = json.optInt("currentPage");
        totalPages = json.optInt("numPage");

        parentViewUid = optText(json, "parent_view_uid");
        submenuName = optText(json, "parent_title");

        JSONArray images = json.optJSONArray("images");
        // Copies at most IMAGE_COUNT paths. With 7 images only the first 5 are kept; with 2, the
        // last three slots stay null.
        for (int i = 0; images != null && i < Math.min(images.length(), IMAGE_COUNT); i++) {
            imageUrls[i] = optText(images, i);
        }
    }

    /**
     * Appends one row per item of the array to the list given, and returns that list.
     */
    public static ArrayList<MyListDraft> fromJsonArray(JSONArray items, ArrayList<MyListDraft> into) throws JSONException {
        // A row that fails to parse throws out of the loop, and the rows already added stay in the
        // list.
        for (int i = 0; i < items.length(); i++) {
            into.add(new MyListDraft(items.getJSONObject(i), 2));
        }
        return into;
    }

    /** The text under the key, or null when it is missing, null or empty. */
    private static String optText(JSONObject json, String key) {
        // isNull is checked first because optString would turn a JSON null into the text "null".
        // An empty string also becomes null.
        String text = json.isNull(key) ? null : json.optString(key);
        return text == null || text.isEmpty() ? null : text;
    }

    private static String optText(JSONArray json, int index) {
        String text = json.isNull(index) ? null : json.optString(index);
        return text == null || text.isEmpty() ? null : text;
    }
}
