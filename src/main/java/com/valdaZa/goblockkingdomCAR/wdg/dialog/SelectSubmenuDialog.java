/*
 * Lets the user pick a submenu for a MyListDraft selection, within the component the selection
 * already holds. After network and login checks it posts the component's view uid, plus the
 * selection's own view uid when it has one, to the submenu list URL. The answer becomes a list
 * headed by a "no submenu" entry. A tap copies the chosen entry into the selection, notifies the
 * callback and closes the dialog. The pending request is cancelled when the view goes away, and
 * setData must run before the view is created.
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
import com.valdaZa.goblockkingdomCAR.adapter.ItemListAdapter;
import com.valdaZa.goblockkingdomCAR.mylist.ppob.ComponentCallback;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.MyListDraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectSubmenuDialog extends DialogFragment {

    private static final String TAG = SelectSubmenuDialog.class.getSimpleName();

    private StringRequest request;
    private PrefsStore session;
    private ListView submenuList;

    private MyListDraft selection;
    private ComponentCallback callback;
    /**
     * Null until a successful load; it starts with the "no submenu" entry before the server items
     * are merged in.
     */
    private ArrayList<MyListDraft> submenus;

    public void setData(StringRequest request, PrefsStore session, MyListDraft selection, ComponentCallback callback) {
        this.request = request;
        this.session = session;
        this.selection = selection;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_select_submenu, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        submenuList = view.findViewById(R.id.submenu_list);

        checkPrerequisites();

        submenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Choosing the "no submenu" row copies that placeholder's viewUid, which this class
            // never assigns, along with its title.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the component dialog, only the submenu fields change here. The component
                // fields and changeComponentViewUid are left as they were.
                selection.parentViewUid = submenus.get(position).viewUid;
                selection.submenuName = submenus.get(position).title;
                selection.changeParentViewUid = true;
                // The caller reads the updated selection in onSelectionChanged; the dialog closes
                // right after.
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
                loadSubmenus();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadSubmenus() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_LIST_SUBMENU,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "load_list_submenu", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean error = object.getBoolean(AppUtils.KEY_ERROR);

                            // A server-side error is only logged, so the user sees an empty list
                            // without even the placeholder.
                            if (error) {
                                String message = object.getString(AppUtils.KEY_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "load_list_submenu", AppUtils.LOG_ERROR, message));
                            } else {
                                // The first entry lets the user choose no submenu
                                submenus = new ArrayList<>();
                                MyListDraft noSubmenu = new MyListDraft();
                                // The id is cleared on purpose, and the title comes from string
                                // resources, so the fragment must be attached here.
                                noSubmenu.id = null;
                                noSubmenu.title = getString(R.string.my_list_form_position_no_submenu);
                                submenus.add(noSubmenu);

                                // When "items" is absent or null, the list shows only the
                                // placeholder.
                                if (!object.isNull("items")) {
                                    // The list holding the placeholder is handed in and replaced
                                    // by the list MyListDraft.fromJsonArray returns.
                                    submenus = MyListDraft.fromJsonArray(object.getJSONArray("items"), submenus);
                                }

                                showSubmenus();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "load_list_submenu", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // Submenus are fetched for the component already in the selection, so a component
                // has to be chosen first.
                params.put("component_view_uid", selection.componentViewUid);
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                // view_uid is left out entirely when the selection has none, rather than sent
                // empty.
                if (selection.viewUid != null) {
                    params.put("view_uid", selection.viewUid);
                }
                return params;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, "load_list_submenu");
    }

    private void showSubmenus() {
        if (submenus != null) {
            // Rows use list_select_submenu and show each entry's title through ItemListAdapter.
            ItemListAdapter adapter = new ItemListAdapter(getActivity(), R.layout.list_select_submenu, submenus);
            submenuList.setAdapter(adapter);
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
