/*
 * Loads the partner's balance from the sales endpoint each time the screen resumes and shows it as
 * a currency and a grouped amount. It then lets the withdraw button open BalanceWithdrawDialog
 * with the loaded Account and the session. The account field is set only by a successful response,
 * so the button starts disabled and is enabled only after one, which keeps the dialog from getting
 * a null account. Without a network connection a toast is shown and nothing is loaded; a failed or
 * error response leaves the view and the button as they were.
 */
package com.valdaZa.goblockkingdomCAR.act.act;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;
import com.valdaZa.goblockkingdomCAR.model.Account;
import com.valdaZa.goblockkingdomCAR.wdg.dialog.BalanceWithdrawDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The partner's balance, loaded from the sales endpoint whenever the screen shows, and the way to
 * withdraw it.
 */
public class AccountBalanceAct extends BaseActivity {

    private static final String TAG = AccountBalanceAct.class.getSimpleName();
    /**
     * Tag of the balance request, used both in its log lines and when queueing it with
     * AppController.
     */
    private static final String TAG_REQUEST = "view_account_sales";

    private PrefsStore session;
    /**
     * Set from the latest successful response and handed to the withdraw dialog; null until then.
     */
    private Account account;
    private TextView balanceView;
    private Button withdrawButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new PrefsStore(this);
        showHost(R.layout.content_account_balance, R.string.account_balance_title, true);

        balanceView = (TextView) findViewById(R.id.account_balance);
        withdrawButton = (Button) findViewById(R.id.account_withdraw);
        AppUtils.styleButton(this, withdrawButton);
        // Stays disabled until loadBalance has filled account.
        withdrawButton.setEnabled(false);
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BalanceWithdrawDialog dialog = new BalanceWithdrawDialog();
                dialog.setContext(AccountBalanceAct.this);
                dialog.setAccount(account);
                dialog.setSession(session);
                dialog.show(getSupportFragmentManager(), "balance_withdraw");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just on create, so the balance is fetched again whenever the
        // user comes back to this screen.
        if (AppUtils.isNetworkAvailable(this)) {
            loadBalance();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadBalance() {
        StringRequest request = new StringRequest(Request.Method.POST, AppUtils.URL_ACCOUNT_SALES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST, AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    // The server flags failures with KEY_ERROR and explains them in KEY_MESSAGE,
                    // which is shown as is.
                    if (json.getBoolean(AppUtils.KEY_ERROR)) {
                        Toast.makeText(AccountBalanceAct.this, json.getString(AppUtils.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject balance = json.getJSONObject("balance");
                        // A fresh Account replaces the old one, so a dialog opened later sees only
                        // the newest balance.
                        account = new Account();
                        account.currency = balance.getString("currency");
                        account.balance = balance.getLong("total_balance");
                        // The amount is grouped by the device locale: currency "USD" and
                        // total_balance 1234567 give "USD 1,234,567" in an English locale.
                        balanceView.setText(String.format(Locale.getDefault(), "%s %s", account.currency,
                                NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance)));
                        withdrawButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A malformed body is only printed; the balance view and the button keep their
                    // previous state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST, AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The request is made for the signed-in user by posting the saved token, along
                // with the device's display language and the app's view uid.
                params.put(AppUtils.KEY_TOKEN, session.getUserToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addShortRetryRequest(request, TAG_REQUEST);
    }
}
