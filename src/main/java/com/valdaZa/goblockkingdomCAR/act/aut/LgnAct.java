/*
 * Validates the sign-in form, posts the email and password to the login endpoint, and on success
 * stores the returned token through PrefsStore and restarts the app at MainAct in a fresh task.
 * The sign-in button is disabled while a request is in flight and enabled again when any response
 * or network error arrives, so one tap sends one request. An error response shows the server's
 * message and leaves the user on this screen.
 */
package com.valdaZa.goblockkingdomCAR.act.aut;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.act.main.BaseActivity;
import com.valdaZa.goblockkingdomCAR.act.main.MainAct;
import com.valdaZa.goblockkingdomCAR.hlp.AppController;
import com.valdaZa.goblockkingdomCAR.hlp.AppUtils;
import com.valdaZa.goblockkingdomCAR.hlp.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Signs the user in with email and password; on success the token is saved and the app starts
 * over at MainAct.
 */
public class LgnAct extends BaseActivity {

    private static final String TAG = LgnAct.class.getSimpleName();
    private static final String TAG_REQUEST = "login";

    private TextInputEditText email;
    private TextInputEditText password;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);

        email = (TextInputEditText) findViewById(R.id.login_email);
        password = (TextInputEditText) findViewById(R.id.login_password);
        emailLayout = (TextInputLayout) findViewById(R.id.login_email_layout);
        passwordLayout = (TextInputLayout) findViewById(R.id.login_password_layout);
        signIn = (Button) findViewById(R.id.login_button);
        AppUtils.styleButton(this, signIn);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(LgnAct.this);
                // The single & evaluates both checks, so two empty fields get their errors at once
                // instead of stopping at the first one.
                if (isFilled(email, emailLayout, R.string.login_email)
                        & isFilled(password, passwordLayout, R.string.login_password)) {
                    if (AppUtils.isNetworkAvailable(LgnAct.this)) {
                        signIn.setEnabled(false);
                        // Only the email is trimmed; the password is sent exactly as typed, spaces
                        // included.
                        sendLoginRequest(email.getText().toString().trim(), password.getText().toString());
                    } else {
                        Toast.makeText(LgnAct.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Returns true and clears the error when the field holds more than whitespace; otherwise sets
     * the layout's error from form_error_empty with the field's label and returns false.
     */
    private boolean isFilled(TextInputEditText field, TextInputLayout layout, int label) {
        if (field.getText().toString().trim().isEmpty()) {
            layout.setError(getString(R.string.form_error_empty, getString(label)));
            return false;
        }
        // Clearing here removes an error left from an earlier failed tap once the field is filled.
        layout.setError(null);
        return true;
    }

    private void sendLoginRequest(final String userEmail, final String userPassword) {
        StringRequest request = new StringRequest(Request.Method.POST, AppUtils.URL_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST, AppUtils.LOG_RESPONSE, response));
                // Re-enabled before parsing, so the user can retry even when the body is not valid
                // JSON.
                signIn.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean(AppUtils.KEY_ERROR)) {
                        Toast.makeText(LgnAct.this, json.getString(AppUtils.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                    } else {
                        // The token must be saved before MainAct starts, since MainAct sends any
                        // user who is not logged in straight back here.
                        new PrefsStore(LgnAct.this).saveLogin(json.getString(AppUtils.KEY_TOKEN));
                        Intent intent = new Intent(LgnAct.this, MainAct.class);
                        // Clearing the task removes this screen from the back stack, so back from
                        // MainAct leaves the app instead of returning to sign in.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST, AppUtils.LOG_ERROR, error.getMessage()));
                // A network error gives no toast; only the button comes back for another try.
                signIn.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("email", userEmail);
                parameter.put("password", userPassword);
                parameter.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                parameter.put(AppUtils.KEY_APP_VIEW_UID, getString(R.string.app_view_uid));
                return parameter;
            }
        };

        AppController.getInstance().addShortRetryRequest(request, TAG_REQUEST);
    }
}
