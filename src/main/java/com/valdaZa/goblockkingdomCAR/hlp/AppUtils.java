package com.valdaZa.goblockkingdomCAR.hlp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.valdaZa.goblockkingdomCAR.R;

/**
 * Request keys, server URLs, intent extras and the small view helpers that every screen shares.
 */
public class AppUtils {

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

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The saved layout colour, or the app's primary colour when none is saved. */
    private static int themeColor(Context context) {
        int color = new PrefsStore(context).getLayoutColor();
        return color != 0 ? color : ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public static void styleToolbar(Activity activity, Toolbar toolbar) {
        toolbar.setBackgroundColor(themeColor(activity));
    }

    public static void styleToolbarTitle(Activity activity, TextView title) {
        title.setTextColor(new PrefsStore(activity).getLayoutColorFont());
    }

    public static void styleButton(Context context, Button button) {
        button.setBackgroundColor(themeColor(context));
        button.setTextColor(new PrefsStore(context).getLayoutColorFont());
    }
}
