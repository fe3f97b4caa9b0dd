/*
 * Lets the user pick a component for a MyListDraft selection from a list fetched from the server.
 * When the view is built it checks the network and login, then posts to the component list URL,
 * and the answer is parsed into components and bound to the list. A tap writes the chosen
 * component into the shared selection, clears the submenu, notifies the callback and closes the
 * dialog. The pending request is cancelled when the view is destroyed, and setData must run before
 * the view is created.
 */
package com.valdaZa.goblockkingdomCAR.wdg.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.adapter.NameListAdapter;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.ComponentCallback;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;
import com.valdaZa.goblockkingdomCAR.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponentDialog extends DialogFragment {

    private static final String TAG = SelectComponentDialog.class.getSimpleName();

    private StringRequest request;
    private PrefsStore session;
    private ListView componentList;

    /**
     * The caller's draft, changed in place, so the caller sees the new values once
     * onSelectionChanged fires.
     */
    private MyListDraft selection;
    private ComponentCallback callback;
    /**
     * Null until a successful load; the list rows come only from here, so a tap's position indexes
     * this list.
     */
    private ArrayList<Product> components;

    public void setData(StringRequest request, PrefsStore session, MyListDraft selection, ComponentCallback callback) {
        this.request = request;
        this.session = session;
        this.selection = selection;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_select_component, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        componentList = view.findViewById(R.id.component_list);

        // The request is asynchronous, so the list stays empty until the answer arrives, even
        // though the click listener is attached right after.
        checkPrerequisites();

        componentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new component invalidates the chosen submenu
                selection.componentViewUid = components.get(position).viewUid;
                selection.componentName = components.get(position).name;
                selection.parentViewUid = null;
                selection.submenuName = null;
                // Both change flags are set: the component was replaced and the submenu was reset.
                selection.changeComponentViewUid = true;
                selection.changeParentViewUid = true;
                callback.onSelectionChanged();
                dismiss();
            }
        });

        return view;
    }

    private void checkPrerequisites() {
        // With no network or no login, only a toast appears and no request is sent, so the list
        // stays empty.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                loadComponents();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadComponents() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_LIST_COMPONENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "load_list_component", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject object = new JSONObject(response);
                            // A missing or non-boolean error key throws JSONException, which is
                            // only printed.
                            boolean error = object.getBoolean(AppUtils.KEY_ERROR);

                            // A server-side error is logged, not shown, so the user sees an empty
                            // list.
                            if (error) {
                                String message = object.getString(AppUtils.KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "load_list_component", AppUtils.LOG_ERROR, message));
                            } else {
                                // isNull is true both for an absent key and for a JSON null, so
                                // either case skips loading and leaves the list empty.
                                if (!object.isNull("component")) {
                                    components = Product.fromJsonArray(object.getJSONArray("component"));
                                    showComponents();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "load_list_component", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // getString needs the fragment to still be attached when Volley builds the body.
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "load_list_component");
    }

    private void showComponents() {
        // Guards against a call before components has been parsed.
        if (components != null) {
            NameListAdapter adapter = new NameListAdapter(getActivity(), R.layout.list_select_component, components);
            componentList.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled so an answer that comes after the dialog closed does not touch it.
        if (request != null) {
            request.cancel();
        }

        super.onDestroyView();
    }

}
