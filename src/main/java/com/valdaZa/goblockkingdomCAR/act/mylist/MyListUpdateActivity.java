/*
 * Edits an existing list. It takes two uids from the intent, posts them with the user token to the
 * server, turns the returned list object into a draft, and only then adds a ComponentCallback
 * fragment to the container. The draft survives configuration changes through the
 * non-configuration instance, so a rotation does not fetch again. onStop cancels a pending request
 * and onRestart resends it while no list has arrived. getMode reports 1.
 */
package com.valdaZa.goblockkingdomCAR.act.mylist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.ComponentCallback;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListUpdateActivity extends MyListActivity {

    private static final String TAG = MyListUpdateActivity.class.getSimpleName();

    private static final String TAG_REQUEST = "view_my_list";

    private StringRequest request;

    /**
     * Set just before a request is built, since getParams reads the user token from it when the
     * request is sent.
     */
    private PrefsStore session;
    private String componentViewUid;
    private String viewUid;
    /**
     * Null until a successful response has been parsed; onRetainCustomNonConfigurationInstance and
     * onRestart both test it.
     */
    private MyListDraft list;

    @Override
    public MyListDraft getList() {
        return list;
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsStore session = new PrefsStore(this);
        if (session.isPremiumIconEnabled()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            AppUtils.styleToolbar(this, toolbar);
            AppUtils.styleToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        Intent intent = getIntent();
        componentViewUid = intent.getStringExtra(AppUtils.EXTRA_COMPONENT_VIEW_UID);
        viewUid = intent.getStringExtra(AppUtils.EXTRA_VIEW_UID);

        // A list loaded before a recreation, such as a rotation, is kept and used again; it is
        // fetched only when there is none yet.
        list = (MyListDraft) getLastCustomNonConfigurationInstance();
        if(list == null) {
            requestListIfConnected();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the loaded draft to the next instance; if it is still null, the next instance
        // sends its own request.
        return list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancel the pending request when the activity stops so its response handler does not add a
     * fragment after stop. onRestart sends it again if it had not answered.
     */
    @Override
    public void onStop() {
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The request is null when no network was found at start, so that case is not retried
        // here; the user sees only the no-connection toast.
        if (list == null && request != null && request.isCanceled()) {
            requestListIfConnected();
        }
    }

    private void requestListIfConnected() {
        if (AppUtils.isNetworkAvailable(this)) {
            session = new PrefsStore(this);

            sendListRequest();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendListRequest() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_MY_LIST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST, AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // getBoolean throws when the error key is missing, which lands in the catch
                    // below and shows nothing to the user.
                    boolean hasError = jsonResponse.getBoolean(AppUtils.KEY_ERROR);

                    if (hasError) {
                        String errorMessage = jsonResponse.getString(AppUtils.KEY_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST, AppUtils.LOG_ERROR, errorMessage));
                        Toast.makeText(MyListUpdateActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        // A success reply without a list, or with a JSON null list, leaves the
                        // screen empty with no message.
                        if (!jsonResponse.isNull("list")) {
                            JSONObject jsonList = jsonResponse.getJSONObject("list");

                            // The uids come from this activity's intent fields and are set after
                            // the draft is built from the JSON.
                            list = new MyListDraft(jsonList, 2);
                            list.componentViewUid = componentViewUid;
                            list.viewUid = viewUid;

                            // The fragment is added only once the draft exists, so the container
                            // stays empty until then.
                            ComponentCallback fragment = new ComponentCallback();
                            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server failures are only logged; no message reaches the user.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST, AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap<>();

                parameter.put(AppUtils.KEY_TOKEN, session.getUserToken());
                // Sends the language's display name in the device locale, for example English for
                // an English device locale rather than the code en.
                parameter.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                parameter.put("component_view_uid", componentViewUid);
                parameter.put("view_uid", viewUid);
                // The app's own view uid comes from a string resource, not from the intent.
                parameter.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));

                return parameter;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addShortRetryRequest(request, TAG_REQUEST);
    }
}
