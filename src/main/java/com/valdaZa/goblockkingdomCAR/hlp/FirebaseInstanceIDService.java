/*
 * Reports a refreshed Firebase messaging token to the app's server. onTokenRefresh reads the new
 * token and passes it through handleToken to sendTokenToServer, which builds a form POST to
 * AppUtils.URL_REFRESH_TOKEN and queues it through AppController's no-retry, 60-second policy with
 * the tag "refresh_token". The body pairs the Firebase token with the stored user token, the
 * device language name and the app_view_uid resource. The response is ignored and a failure is
 * only logged.
 */
package com.valdaZa.goblockkingdomCAR.hlp;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valdaZa.goblockkingdomCAR.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = FirebaseInstanceIDService.class.getSimpleName();
    /**
     * Set in sendTokenToServer before the request is queued; getParams reads it later, when Volley
     * encodes the body.
     */
    private PrefsStore prefs;

    private void handleToken(String token) {
        sendTokenToServer(token);
    }

    /**
     * Sends the FCM token to the app's server together with the user token.
     */
    private void sendTokenToServer(final String token) {
        prefs = new PrefsStore(this);

        StringRequest myRequest = new StringRequest(
                Request.Method.POST,
                AppUtils.URL_REFRESH_TOKEN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server response is not used
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs as "[refresh_token][<AppUtils.LOG_ERROR>] <message>"; nothing is
                        // retried or saved after a failure.
                        Log.e(TAG, String.format("[%s][%s] %s", "refresh_token", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }
        ) {
            // Volley calls this while sending, so the user token and language are read at send
            // time, not when the request was built.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to api

                Map<String, String> params = new HashMap<>();

                // PrefsStore returns "-" when no login is saved, so a token refreshed before login
                // still posts with "-".
                params.put(AppUtils.KEY_TOKEN, prefs.getUserToken());
                // The language name shown in the default locale, for example "English" for an
                // en_US device, not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("firebase_token", token);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Needs AppController.getInstance() to be non-null, which holds once the Application's
        // onCreate has run.
        AppController.getInstance().addShortRetryRequest(myRequest, "refresh_token");
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        handleToken(refreshedToken);
    }
}
