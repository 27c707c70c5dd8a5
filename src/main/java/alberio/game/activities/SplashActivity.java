/*
 * Start screen. It shows the version and waits 1.5 seconds. Then, if internet is available, it
 * re-authenticates with the stored credentials or goes straight to LoginActivity. A successful
 * authorization reply is passed to App.authenticate, and this screen does not finish itself. Any
 * failed reply hides the progress, logs out, shows a warning, opens LoginActivity and finishes.
 */
package alberio.game.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.EventCodes;
import alberio.game.app.JsonBodies;
import alberio.game.utils.GameUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements ApiClient.ResponseCallback {

    private LinearLayout progressLayout;

    @Override
    public void onResponse(int code, boolean results, String response) {

        // Only AUTHORIZATION replies are handled. Other codes are ignored.
        if (code == EventCodes.AUTHORIZATION) {
            if (results) {
                try {

                    // A body containing "html" is taken as the server's publishing page. Returning
                    // here leaves the splash open without logging out.
                    if (response.contains("html")) {
                        GameUtils.showServerPublishingDialog(this);
                        return;
                    }

                    JSONObject json = new JSONObject(response);
                    // Only a missing or null "error" key counts as success. A non-null error, like
                    // a JSONException, falls through to the failure steps below.
                    if (json.isNull("error")) {

                        JSONObject jResult = json.getJSONObject("result");
                        App.getInstance().authenticate(this, jResult, false);
                        // This return skips the finish call, so this screen stays open after
                        // authenticate is called.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressLayout.setVisibility(View.INVISIBLE);
                App.getInstance().logout();
                GameUtils.showWarningDialog(SplashActivity.this, R.string.error_auth);
                LoginActivity.start(SplashActivity.this, null);

            } else {
                progressLayout.setVisibility(View.INVISIBLE);
                App.getInstance().logout();
                LoginActivity.start(SplashActivity.this, null);
                GameUtils.showWarningDialog(SplashActivity.this, R.string.error_auth);
            }
            // Reached on both failure paths, after LoginActivity has been started.
            finish();
        }
    }

    /**
     * The empty body swallows the back press, so the splash cannot be dismissed while it waits or
     * authorizes.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        progressLayout = findViewById(R.id.splash_progress);

        TextView version = findViewById(R.id.splash_version);
        // The version number is a fixed "1.0" rather than one read at runtime.
        version.setText(String.format("%s %s", getString(R.string.version), "1.0"));

        // Runs after a 1500 ms delay. If checkInternet fails, nothing further happens and the
        // splash stays up.
        App.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GameUtils.checkInternet(SplashActivity.this)) {
                    if (App.getInstance().isLoggedIn()) {
                        progressLayout.setVisibility(View.VISIBLE);
                        ApiClient.create(SplashActivity.this).
                                post(EventCodes.AUTHORIZATION,
                                        "http://gameserver.example/api/user/Authorization",
                                        JsonBodies.loginJson(
                                                App.getInstance().getLogin(),
                                                App.getInstance().getPassword()));
                    } else {
                        LoginActivity.start(SplashActivity.this, null);
                        finish();
                    }
                }
            }
        }, 1500);
    }
}
