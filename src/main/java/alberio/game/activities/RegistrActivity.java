/*
 * Registers a new account. The screen collects a name, a login and a password, checks them
 * locally, and posts a registration request. It then reads the server's JSON reply and does one of
 * three things: shows an error, reports that the device already has an account, or hands the login
 * to LoginActivity. It also keeps the terms text. onCreate always requests it, and each reply is
 * written to a cache file. A tap on the terms link opens the cached file, or requests the text
 * again and opens it when it arrives. Both requests come back through the one onResponse, told
 * apart by their EventCodes.
 */
package alberio.game.activities;

import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.EventCodes;
import alberio.game.app.JsonBodies;
import alberio.game.utils.GameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrActivity extends BaseActivity implements ApiClient.ResponseCallback {

    public static final String TAG = RegistrActivity.class.getSimpleName();
    private EditText nameInput, loginInput, passwordInput, reEnterPasswordInput;
    private Button registerButton;
    // cached copy of the terms of use
    public String policyPath = App.getInstance().getCacheDir() + "/police.txt";
    // open the terms as soon as they are downloaded
    private boolean showPolicyOnLoad = false;

    /**
     * A login must start with a letter. When it is longer than one character, it must end with a
     * letter or digit, with at most 18 letters, digits, dots or hyphens between. That caps it at
     * 20 characters. Case is ignored. For example, "a.b-1" matches, while "ab-" (trailing hyphen)
     * and "1ab" (leading digit) do not.
     */
    private static final Pattern LOGIN_PATTERN =
            Pattern.compile("^[a-z]([a-z\\d\\.\\-]{0,18}[a-z\\d])?$", Pattern.CASE_INSENSITIVE);

    /**
     * Checks only that the file exists, so an empty cached file still counts as present.
     */
    private boolean hasPolicyFile() {
        return new File(policyPath).exists();
    }

    /**
     * Reads the cached terms on a worker thread, then posts the launch of BrowserActivity to the
     * UI thread. readLine drops line terminators, so the lines are joined with no separator. A
     * read error is only printed, and nothing opens.
     */
    private void showSavedPolicy() {
        new Thread(new Runnable() {

            String content = "";

            @Override
            public void run() {
                try {

                    BufferedReader br = new BufferedReader(new FileReader(policyPath));
                    String line;
                    while ((line = br.readLine()) != null) {
                        content += line;
                    }
                    br.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BrowserActivity.start(RegistrActivity.this, "", getString(R.string.terms), content);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts a POLICY request with an empty body. The reply arrives in onResponse. onCreate calls
     * this for every new screen, and the terms link calls it when no cache file exists.
     */
    private void requestPolicy() {
        ApiClient.create(this).post(EventCodes.POLICY, "http://gameserver.example/api/game/GetPolice", "");
    }

    @Override
    public void onResponse(int code, boolean results, final String response) {

        if (code == EventCodes.REGISTRATION) {
            progressDialog.dismiss();

            if (results) {
                try {

                    // A body containing "html" is taken as the server's publishing page rather
                    // than JSON. The check runs before parsing, and the return skips the log call
                    // at the end.
                    if (response.contains("html")) {
                        GameUtils.showServerPublishingDialog(this);
                        return;
                    }

                    JSONObject json = new JSONObject(response);
                    // A non-null "error" key takes priority over "result". The error text is
                    // matched by substring: "UserExist" means the login is taken, "NotAccess"
                    // means registration is refused, and anything else gets the generic message.
                    if (!json.isNull("error")) {

                        String error = json.getString("error");
                        if (error.contains("UserExist")) {
                            GameUtils.showAlertDialog(this,
                                    getString(R.string.error),
                                    getString(R.string.login_not_av));

                        } else if (error.contains("NotAccess")) {
                            GameUtils.showAlertDialog(this,
                                    getString(R.string.error),
                                    getString(R.string.you_can_not_reg));
                        } else {
                            GameUtils.showWarningDialog(this, R.string.error_registr);
                        }
                    } else if (!json.isNull("result")) {

                        JSONObject jRes = json.getJSONObject("result");
                        // When deviceExist is true, the login and password from the reply are
                        // placed into the you_have_login text, and no account change follows.
                        if (jRes.getBoolean("deviceExist")) {
                            GameUtils.showAlertDialog(this,
                                    getString(R.string.error),
                                    String.format(getString(R.string.you_have_login),
                                            jRes.getString("login"),
                                            jRes.getString("password")));
                        } else {
                            GameUtils.showNoticeDialog(this, R.string.reg_succes);
                            // Passes the login in the same trimmed, lowercased form that was sent
                            // in the request.
                            LoginActivity.start(this, loginInput.getText().toString().trim().toLowerCase());
                            finish();
                        }
                    } else {
                        GameUtils.showWarningDialog(this, R.string.error_registr);
                    }
                } catch (JSONException e) {
                    GameUtils.showWarningDialog(this, R.string.error_registr);
                    e.printStackTrace();
                }
            } else {
                GameUtils.showWarningDialog(this, R.string.error_registr);
            }
            Log.e(TAG, "onRequest");
        } else if (code == EventCodes.POLICY) {
            // The dialog is dismissed on every POLICY reply, including the onCreate prefetch,
            // during which it was never shown.
            progressDialog.dismiss();
            if (results) {
                // The text is parsed and written to disk off the UI thread. This is why response
                // is declared final.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final String policy = new JSONObject(response)
                                    .getJSONObject("result")
                                    .getString("police");

                            // Only the terms-link path sets this flag. The onCreate prefetch
                            // leaves it false, so that reply is only cached.
                            if (showPolicyOnLoad) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BrowserActivity.start(RegistrActivity.this, "", getString(R.string.terms), policy);
                                    }
                                });
                            }

                            // FileWriter replaces any previous cache. The write happens after the
                            // browser launch is posted, so a later tap on the link finds the file.
                            FileWriter fw = new FileWriter(new File(policyPath));
                            fw.write(policy);
                            fw.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * The null, empty and length checks run before the regex. The caller passes the lowercased
     * login and enforces the 3-character minimum itself. For example, "abc" passes and "a_b"
     * fails, because underscores are not allowed.
     */
    boolean isValidLogin(String login) {
        return login != null && !login.isEmpty() &&
                login.length() <= 20 && LOGIN_PATTERN.matcher(login).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class
        // initialises.
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registr);

        nameInput = findViewById(R.id.input_name);
        loginInput = findViewById(R.id.input_login);
        passwordInput = findViewById(R.id.input_password);
        reEnterPasswordInput = findViewById(R.id.input_reEnterPassword);
        AppCompatCheckBox checkBox = findViewById(R.id.check_privacy);
        TextView terms = findViewById(R.id.tv_terms_link);
        findViewById(R.id.link_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.start(RegistrActivity.this, null);
                finish();
            }
        });

        // Returns false so the touch is not consumed and other views still receive it.
        findViewById(R.id.registr_lyt).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GameUtils.hideKeyboard(v); // hide soft keyboard on outside touch
                return false;
            }
        });

        registerButton = findViewById(R.id.btn_registr);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Old errors are cleared first, so that only the first failing field in the chain
                // below shows an error.
                nameInput.setError(null);
                loginInput.setError(null);
                passwordInput.setError(null);
                reEnterPasswordInput.setError(null);

                String name = nameInput.getText().toString().trim();
                String login = loginInput.getText().toString().trim().toLowerCase();
                String password = passwordInput.getText().toString().trim();
                String reEnterPassword = reEnterPasswordInput.getText().toString().trim();

                // The checks run in a fixed order and stop at the first failure. For example, the
                // login "ab" gets min_login, and "a_b" passes the length check but gets
                // wrong_login.
                if (TextUtils.isEmpty(name)) {
                    nameInput.setError(getString(R.string.enter_name));
                } else if (TextUtils.isEmpty(login)) {
                    loginInput.setError(getString(R.string.enter_login));
                } else if (login.length() < 3) {
                    loginInput.setError(getString(R.string.min_login));
                } else if (!isValidLogin(login)) {
                    loginInput.setError(getString(R.string.wrong_login));
                } else if (TextUtils.isEmpty(password)) {
                    passwordInput.setError(getString(R.string.enter_pass));
                } else if (password.length() < 5) {
                    passwordInput.setError(getString(R.string.min_pass));
                } else {
                    // The password match is checked last, only after every field is individually
                    // valid.
                    if (password.equals(reEnterPassword)) {

                        // Without internet, no request is sent and the progress dialog stays
                        // hidden.
                        if (GameUtils.checkInternet(RegistrActivity.this)) {
                            progressDialog.show();
                            ApiClient.create(RegistrActivity.this)
                                    .post(EventCodes.REGISTRATION, "http://gameserver.example/api/user/Registration",
                                            JsonBodies.registerJson(name, login, password));
                        }
                    } else reEnterPasswordInput.setError(getString(R.string.not_match));
                }
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cache takes priority. The network is used only when no file exists yet.
                if (hasPolicyFile()) {
                    showSavedPolicy();
                } else {
                    // When not connected, the tap has no effect.
                    if (GameUtils.isNetworkConnected(RegistrActivity.this)) {
                        showPolicyOnLoad = true;
                        progressDialog.show();
                        requestPolicy();
                    }
                }
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The background and the enabled state change together, so a grey button is always
                // a disabled one.
                registerButton.setBackgroundResource(isChecked ? R.drawable.button_bg : R.drawable.btn_bg_grey);
                registerButton.setEnabled(isChecked);
            }
        });

        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);
        // Prefetches the terms so they are usually cached before the user taps the link.
        requestPolicy();
    }
}
