/*
 * Stores the app's login, layout, splash, white-label, category, location and sound settings in
 * one private SharedPreferences file. Each instance opens the file and keeps one Editor; every
 * save method puts its keys and calls commit, which writes to disk before returning. Getters read
 * single keys and return fixed defaults when a key is missing, such as 0, null, "", -1 or "-".
 * Category and location are copied between the file and a MyListDraft, load filling the draft's
 * fields in place. Other components create their own instance, and since each opens the same file,
 * they all see the same values.
 */
package com.valdaZa.goblockkingdomCAR.hlp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

public class PrefsStore {
    private static String TAG = PrefsStore.class.getSimpleName();
    int mode = Context.MODE_PRIVATE;
    SharedPreferences prefs;
    Context context;
    SharedPreferences.Editor editor;

    public PrefsStore(Context context) {
        this.context = context;

        // Every instance names the same file, so a value committed through one instance can be
        // read through any other.
        prefs = this.context.getSharedPreferences("customjj", mode);
        editor = prefs.edit();
    }

    public void clearLogin() {
        editor.putBoolean("isLoggedIn", false);
        // putString with null removes the key, so getUserToken then returns its "-" default.
        editor.putString("userToken", null);
        editor.commit();
    }

    /**
     * iconInactive is stored as an int and later counts as on only when it equals 1 and the
     * premium flag is true.
     */
    public void saveLayoutColors(int color, int customColor, int customColorFlag, boolean isPremium, int fontColor, int iconInactive) {
        editor.putInt("layout_color", color);
        editor.putInt("layout_color_custom", customColor);
        editor.putInt("layout_color_custom_flag", customColorFlag);
        editor.putBoolean("layout_premium_flag", isPremium);
        editor.putInt("layout_color_font", fontColor);
        editor.putInt("layout_color_icon", iconInactive);
        editor.commit();
    }

    public void saveSplash(int flag, int color, String logo, int type) {
        editor.putInt("splash_flag", flag);
        editor.putInt("splash_color", color);
        editor.putString("splash_logo", logo);
        editor.putInt("splash_type", type);
        editor.commit();
    }

    public void saveCategory(MyListDraft data) {
        editor.putInt("category_id", data.categoryIndex);
        editor.putInt("sub_category_id", data.subCategoryIndex);
        editor.commit();
    }

    /**
     * The flags and URLs are stored as given; null URL or number strings remove those keys, so
     * their getters return null.
     */
    public void saveWhiteLabel(boolean isSilver, boolean isGold, boolean isPlatinum, int showFooter, String privacy, String term, String forgot, int hideMainDriver, int hideMainPartner, int flagLoginWa, String nomorWa, int allowSendFile) {
        editor.putBoolean("layout_silver_flag", isSilver);
        editor.putBoolean("layout_gold_flag", isGold);
        editor.putBoolean("layout_platinum_flag", isPlatinum);
        editor.putInt("white_label_flag", showFooter);
        editor.putString("url_privacy", privacy);
        editor.putString("url_term", term);
        editor.putString("url_forgot_password", forgot);
        editor.putInt("driver_hide_main_flag", hideMainDriver);
        editor.putInt("partner_hide_main_flag", hideMainPartner);
        editor.putInt("login_contact_flag", flagLoginWa);
        editor.putString("login_contact_number", nomorWa);
        editor.putInt("allow_send_file", allowSendFile);
        editor.commit();
    }

    /**
     * Missing keys give -1 for both indices, which marks that no category has been saved.
     */
    public void loadCategory(MyListDraft data) {
        int category_id = prefs.getInt("category_id", -1);
        int sub_category_id = prefs.getInt("sub_category_id", -1);
        data.categoryIndex = category_id;
        data.subCategoryIndex = sub_category_id;
    }

    public void saveAppViewResponse(String response) {
        editor.putString("app_view_response", response);
        editor.commit();
    }

    public void saveLogin(String userToken) {
        editor.putBoolean("isLoggedIn", true);
        editor.putString("userToken", userToken);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("isLoggedIn", false);
    }

    public String getUserToken() {
        // "-" when no login is saved or after clearLogin; the token refresh service sends this
        // value as is.
        return prefs.getString("userToken", "-");
    }

    public void saveLocation(MyListDraft data) {
        editor.putInt("province", data.provinceIndex);
        editor.putInt("city", data.cityIndex);
        editor.putInt("district", data.districtIndex);
        editor.putString("province_name", data.provinceName);
        editor.putString("city_name", data.cityName);
        editor.putString("district_name", data.districtName);
        editor.commit();
    }

    public void saveDriverNotificationUri(String uri) {
        editor.putString("driver_notification_uri", uri);
        editor.commit();
    }

    public int getLayoutColor() {
        return prefs.getInt("layout_color", 0);
    }

    /**
     * Unsaved fields come back as -1 indices and empty names, and they overwrite whatever the
     * draft held before.
     */
    public void loadLocation(MyListDraft data) {
        int province = prefs.getInt("province", -1);
        int city = prefs.getInt("city", -1);
        int district = prefs.getInt("district", -1);
        String province_name = prefs.getString("province_name", "");
        String city_name = prefs.getString("city_name", "");
        String district_name = prefs.getString("district_name", "");
        data.provinceIndex = province;
        data.cityIndex = city;
        data.districtIndex = district;
        data.provinceName = province_name;
        data.cityName = city_name;
        data.districtName = district_name;
    }

    public int getLayoutColorCustom() {
        return prefs.getInt("layout_color_custom", 0);
    }

    public int getLayoutColorCustomFlag() {
        return prefs.getInt("layout_color_custom_flag", 0);
    }

    public boolean isPremium() {
        return prefs.getBoolean("layout_premium_flag", false);
    }

    public boolean isGold() {
        return prefs.getBoolean("layout_gold_flag", false);
    }

    public boolean isPlatinum() {
        return prefs.getBoolean("layout_platinum_flag", false);
    }

    public int getWhiteLabelFlag() {
        return prefs.getInt("white_label_flag", 0);
    }

    public String getUrlPrivacy() {
        return prefs.getString("url_privacy", null);
    }

    public String getUrlTerm() {
        return prefs.getString("url_term", null);
    }

    public String getUrlForgotPassword() {
        return prefs.getString("url_forgot_password", null);
    }

    public int getDriverHideMainFlag() {
        return prefs.getInt("driver_hide_main_flag", 0);
    }

    public int getPartnerHideMainFlag() {
        return prefs.getInt("partner_hide_main_flag", 0);
    }

    public int getLoginContactFlag() {
        return prefs.getInt("login_contact_flag", 0);
    }

    public String getLoginContactNumber() {
        return prefs.getString("login_contact_number", null);
    }

    public int getAllowSendFile() {
        return prefs.getInt("allow_send_file", 0);
    }

    public int getLayoutColorFont() {
        // Defaults to white when no font color has been saved.
        return prefs.getInt("layout_color_font", Color.WHITE);
    }

    public boolean isPremiumIconEnabled() {
        // True only when the premium flag is set and the icon value is exactly 1; premium with
        // icon 2, for example, gives false.
        return isPremium() && prefs.getInt("layout_color_icon", 0) == 1;
    }

    public int getSplashFlag() {
        return prefs.getInt("splash_flag", 0);
    }

    public int getSplashColor() {
        return prefs.getInt("splash_color", 0);
    }

    public String getSplashLogo() {
        return prefs.getString("splash_logo", "");
    }

    public int getSplashType() {
        return prefs.getInt("splash_type", 0);
    }

    public String getAppViewResponse() {
        // Returns the literal text {error:true} when no response has been saved.
        return prefs.getString("app_view_response", "{error:true}");
    }

    public String getDriverNotificationUri() {
        // Null when no sound has been chosen, which makes the messaging service use the default
        // notification sound.
        return prefs.getString("driver_notification_uri", null);
    }
}
