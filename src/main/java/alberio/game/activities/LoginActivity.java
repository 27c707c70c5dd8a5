/*
 * Login screen: it checks that the login and password fields are filled in, then posts them to the
 * authorization endpoint through ApiClient. It shows a blocking progress dialog until onResponse
 * arrives. onResponse treats an HTML body as a network problem. A JSON body with no error is
 * handed to App.authenticate, and a JSON body with an error shows an incorrect-login warning. A
 * request failure or unparsable JSON shows a generic auth error. An optional login extra pre-fills
 * the field, and the sign-up link swaps this screen for registration.
 */
package alberio.game.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import alberio.game.R;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.EventCodes;
import alberio.game.app.JsonBodies;
import alberio.game.utils.GameUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements ApiClient.ResponseCallback {
    public static final String TAG = LoginActivity.class.getSimpleName();
    private EditText loginEdit, passwordEdit;
    /**
     * Reference to this activity for use inside the anonymous listeners.
     */
    private Activity loginActivity = this;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so it is already false while the base class's onCreate
        // runs.
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait));
        // Not cancelable; onResponse is the only place that dismisses it.
        progressDialog.setCancelable(false);

        loginEdit = findViewById(R.id.login_edt);
        passwordEdit = findViewById(R.id.password_edt);

        // The login screen is finished, so going back from registration does not return here.
        findViewById(R.id.link_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegistrActivity.class));
                finish();
            }
        });

        // Returning false lets the touch continue to the views below after the keyboard is hidden.
        findViewById(R.id.login_lyt).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                GameUtils.hideKeyboard(view);
                return false;
            }
        });


        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameUtils.hideKeyboard(view);
                loginEdit.setError(null);
                passwordEdit.setError(null);

                // The login is trimmed and lower-cased, so " User " is sent as "user"; the
                // password is only trimmed.
                String login = loginEdit.getText().toString().trim().toLowerCase();
                String password = passwordEdit.getText().toString().trim();

                if (TextUtils.isEmpty(login)) {
                    loginEdit.setError(getString(R.string.enter_login));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError(getString(R.string.enter_pass));
                    return;
                }

                // Without a connection nothing is sent and the dialog is never shown.
                if (GameUtils.checkInternet(loginActivity)) {
                    progressDialog.show();
                    ApiClient.create(LoginActivity.this).post(EventCodes.AUTHORIZATION, "http://server.example/api/user/Authorization", JsonBodies.loginJson(login, password));
                }
            }
        });

        if (!TextUtils.isEmpty(getIntent().getStringExtra("login"))) {
            loginEdit.setText(getIntent().getStringExtra("login"));
        }

        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);
    }

    public static void start(Activity context, String login) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login", login);
        context.startActivity(intent);
    }

    @Override
    public void onResponse(int code, boolean isSuccess, String response) {
        if (code == EventCodes.AUTHORIZATION) {
            if (isSuccess) {
                try {
                    // A body containing html is taken as a page served in place of the API, for
                    // example by a captive portal, not as a login result.
                    if (response.contains("html")) {
                        progressDialog.dismiss();
                        GameUtils.isNetworkConnected(this);
                        return;
                    }
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.isNull("error")) {
                        JSONObject jsonData = jsonResponse.getJSONObject("result");

                        progressDialog.dismiss();
                        App.getInstance().authenticate(loginActivity, jsonData, true);
                        return;
                    } else {
                        progressDialog.dismiss();
                        GameUtils.showWarningDialog(this, R.string.log_incorrect);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the request failed or when parsing threw JSONException.
            progressDialog.dismiss();
            GameUtils.showWarningDialog(this, R.string.error_auth);

        }
    }


}
