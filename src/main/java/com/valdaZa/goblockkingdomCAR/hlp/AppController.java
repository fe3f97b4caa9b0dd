/*
 * Sets up app-wide services when the process starts and hands out one shared Volley request queue.
 * onCreate stores the static instance, lets WebViews accept cookies, then initializes Firebase
 * from string resources and subscribes to AppUtils.FIREBASE_TOPIC. getInstance returns null until
 * onCreate has run, and initFirebase reads resources through that instance, so it must be assigned
 * first. Both request helpers set a tag, turn off caching and attach a policy that never retries,
 * differing only in timeout, then enqueue on the lazily created queue.
 */
package com.valdaZa.goblockkingdomCAR.hlp;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valdaZa.goblockkingdomCAR.R;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Assigned in onCreate, so every static call made before the Application is created sees null.
     */
    private static AppController instance;
    private RequestQueue requestQueue;

    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Builds FirebaseOptions from the API key and application id string resources instead of the
     * default configuration, so those resources must be filled in.
     */
    private static void initFirebase() {
        FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                .setApiKey(instance.getString(R.string.firebase_api_key))
                .setApplicationId(instance.getString(R.string.firebase_application_id)).build();
        FirebaseApp.initializeApp(instance.getApplicationContext(), firebaseOptions);

        FirebaseMessaging.getInstance().subscribeToTopic(AppUtils.FIREBASE_TOPIC);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede initFirebase, which dereferences instance to read resources and the
        // application context.
        instance = this;

        CookieManager.getInstance().setAcceptCookie(true);

        initFirebase();
    }

    /**
     * Created on the first call and reused afterwards, so every request helper shares one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addShortRetryRequest(Request<T> request, String tag) {
        // A null or empty tag falls back to the class-name TAG, so every queued request carries
        // some tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        request.setShouldCache(false);
        // retry rethrows the error, so Volley makes no second attempt; the first failure, or a
        // timeout after 60000 ms (60 s), goes straight to the request's error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        getRequestQueue().add(request);
    }

    public <T> void addLongRetryRequest(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        request.setShouldCache(false);
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // 3600000 ms is one hour; retry behaves as in addShortRetryRequest, so the only
                // difference is how long one attempt may run.
                return 3600000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        getRequestQueue().add(request);
    }
}
