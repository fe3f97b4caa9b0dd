/*
 * Shows the account balance and a form for a withdraw amount and a note, and posts a withdraw
 * request when the submit button is tapped. The caller must supply the context, account and
 * session through the setters before the view is created, because onCreateView reads the account
 * and the submit path reads the context and session. Input must pass the network, login, amount
 * and note checks before submitWithdraw sends it, and the submit button stays disabled while a
 * request is in flight. A successful answer opens the order details screen for the new order and
 * closes the dialog.
 */
package com.valdaZa.goblockkingdomCAR.wdg.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.ord.ordetact;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.Account;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceWithdrawDialog extends DialogFragment {

    private static final String TAG = BalanceWithdrawDialog.class.getSimpleName();

    /**
     * Used to start the order details activity, check the network and read the app view id string;
     * it comes from setContext, not from the fragment.
     */
    private Context context;
    /**
     * Holds the last withdraw request; submitWithdraw replaces whatever setRequest stored.
     */
    private StringRequest request;
    private Account account;
    private PrefsStore session;
    /**
     * Set in onCreateView; the response handlers check it for null before touching the button.
     */
    private ViewHolder holder;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRequest(StringRequest request) {
        this.request = request;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setSession(PrefsStore session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_balance_withdraw, container);
        // Removes the dialog's title bar; requestFeature only works before the window's content is
        // set, which is why it runs in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        holder = new ViewHolder(view);
        view.setTag(holder);

        // Shows the currency, a space, then the amount grouped by the device locale; a balance of
        // 1234567 shows as "1,234,567" in an English locale and "1.234.567" in a German one.
        holder.balanceView.setText(String.format(Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance)));
        AppUtils.styleButton(getContext(), holder.submitButton);
        holder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        return view;
    }

    private void validateAndSubmit() {
        // The checks run in the order connection, login, then input, and only the first failing
        // check shows its toast.
        if (AppUtils.isNetworkAvailable(context)) {
            if (session.isLoggedIn()) {
                try {
                    // Integer.parseInt takes whole numbers only: "250" passes, while "", "12.5" or
                    // "3000000000" (over the int range) throw and land in the catch below.
                    int value = Integer.parseInt(holder.amountInput.getText().toString());
                    String note = holder.noteInput.getText().toString();

                    // Zero or negative amounts such as "0" or "-5" get the value error; a positive
                    // amount with an empty note gets the note error.
                    if (value > 0) {
                        if (note.length() > 0) {
                            // The amount is re-sent in its parsed form, so an input of "007" goes
                            // out as "7".
                            submitWithdraw(String.valueOf(value), note);
                        } else {
                            Toast.makeText(getContext(), R.string.dialog_balance_withdraw_note_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_balance_withdraw_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {
                    Toast.makeText(getContext(), R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void submitWithdraw(final String value, final String note) {
        // Disabled so repeated taps do not send more withdraw orders; each outcome path below
        // enables it again.
        holder.submitButton.setEnabled(false);

        request = new StringRequest(Request.Method.POST, AppUtils.URL_BALANCE_WITHDRAW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "balance_withdraw", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject object = new JSONObject(response);
                            // getBoolean throws JSONException when the error key is missing or not
                            // a boolean, which sends control to the catch below.
                            boolean error = object.getBoolean(AppUtils.KEY_ERROR);

                            // The view may be gone by the time the answer arrives, so the button
                            // and navigation are touched only while holder is set.
                            if (holder != null) {
                                holder.submitButton.setEnabled(true);

                                // No error flag: the withdraw order was created, open its details
                                if (!error) {
                                    Intent i = new Intent(context, ordetact.class);
                                    // The details screen gets the order id from the response; a
                                    // missing "order_unique_id" throws JSONException.
                                    i.putExtra(AppUtils.EXTRA_ORDER_VIEW_UID, object.getString("order_unique_id"));
                                    context.startActivity(i);
                                    // Dismissed after the activity starts so the form does not
                                    // stay behind the order details.
                                    dismiss();
                                } else {
                                    // The server's own message is shown as is, in a long toast.
                                    String message = object.getString(AppUtils.KEY_MESSAGE);
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            holder.submitButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server failure the button is enabled again so the user
                        // can retry; the error is only logged.
                        if (holder != null) {
                            Log.e(TAG, String.format("[%s][%s] %s", "balance_withdraw", AppUtils.LOG_ERROR, error.getMessage()));
                            holder.submitButton.setEnabled(true);
                        }
                    }
                }) {
            // Volley calls this when it builds the POST body, so the token is read from the
            // session at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                // getDisplayLanguage sends the language's name in the device language, such as
                // "English" or "Deutsch", not a code like "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("value", value);
                params.put("note", note);
                params.put(AppUtils.KEY_APP_VIEW_UID, context.getString(R.string.app_view_uid));
                return params;
            }
        };

        // Queued through the app-wide AppController under the tag "balance_withdraw".
        AppController.getInstance().addShortRetryRequest(request, "balance_withdraw");
    }

    /**
     * Looks up the dialog's views once.
     */
    public static class ViewHolder {
        public final TextView balanceView;
        public final EditText amountInput;
        public final EditText noteInput;
        public final Button submitButton;

        /**
         * Casts each view to its widget type; findViewById returns null for any of the four ids
         * the layout lacks.
         */
        public ViewHolder(View view) {
            balanceView = (TextView) view.findViewById(R.id.dialog_balance_value);
            amountInput = (EditText) view.findViewById(R.id.dialog_withdraw_type_value);
            noteInput = (EditText) view.findViewById(R.id.dialog_withdraw_note_value);
            submitButton = (Button) view.findViewById(R.id.dialog_withdraw_submit);
        }
    }

}
