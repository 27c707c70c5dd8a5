/*
 * Shows a screen where the user watches an interstitial ad to earn a currency reward, driven by
 * two server calls. onCreate either shows only the limit text when the session balance has reached
 * the ad balance limit, or asks the server for ad status and prepares the Mobile Ads interstitial.
 * An AD_STATUS reply decides whether the button is enabled and an ad is loaded. Clicking a shown
 * ad posts AD_UPDATE, whose reply stores the new balance and asks for status again. The
 * accessToAd, adClicked and showPayMenu flags carry this state between the callbacks and the
 * options menu.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import alberio.game.R;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.EventCodes;
import alberio.game.models.CurrentUser;
import alberio.game.utils.GameUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both server replies through onResponse, told apart by the event code given to
 * ApiClient.post.
 */
public class AdActivity extends BaseActivity implements ApiClient.ResponseCallback{
    public static final String TAG = "AdActivity";
    public Button showAdButton;
    private TextView topText;
    private TextView bottomText;
    private InterstitialAd interstitialAd;
    /**
     * Starts true, so a tap before the first status reply still reaches showAd, which does nothing
     * until an ad is loaded. It also keeps the pay menu hidden until a status reply denies access.
     */
    private boolean accessToAd = true;
    /**
     * Cleared only in the balance-limit branch of onCreate, which keeps the pay menu hidden for
     * the whole life of the screen.
     */
    private boolean showPayMenu = true;
    /**
     * Limits the reward update to one post per loaded ad; it is reset only when a new status reply
     * grants access.
     */
    private boolean adClicked = false;
    /**
     * Captured when the instance is created; some later checks read App.currentUser directly
     * instead of this reference.
     */
    private CurrentUser user = App.currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        showAdButton = findViewById(R.id.show_ad_btn);
        topText = findViewById(R.id.tv_ad_top);
        bottomText = findViewById(R.id.tv_ad_bottom);

        // A missing user, session or currency closes the screen at once, and the return keeps the
        // rest of onCreate from using them.
        if (user==null || App.currentUser.session==null || user.getCurrency() == null){
            finish();
            return;
        }

        // Example: a balance of 150 against a limit of 100 takes this branch, shows the limit text
        // and never requests status or builds the ad, so interstitialAd stays null.
        if (App.currentUser.session.getBalance() >= user.getAdBalanceLimit()){
            topText.setText(String.format(getString(R.string.ad_desc),
                    user.getCurrency().getName(), user.getAdBalanceLimit(),
                    String.valueOf(user.getCurrency().getName().charAt(0)),
                    GameUtils.formatMinutes(user.getAdPeriod())));

            bottomText.setText("");
            showPayMenu = false;
        }else {
            requestAdStatus();
            // The button acts only while accessToAd is true, which each status reply sets.
            showAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accessToAd) {
                        showAd();
                    }
                }
            });

            // Initialises the Mobile Ads SDK before setInterstitialAd creates the interstitial.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            setInterstitialAd();
        }
    }

    /**
     * Builds the interstitial and its listener without loading it; loading happens in the
     * AD_STATUS handler once access is granted.
     */
    private void setInterstitialAd(){
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded: ");
                // The button text changes from the wait label to the show label once loading
                // finishes, so a tap now displays the ad.
                showAdButton.setText(R.string.show);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e(TAG, "onAdFailedToLoad: "+i);
                // On a load failure a warning dialog appears and the button shows an error label;
                // it stays enabled, but showAd does nothing because no ad is loaded.
                GameUtils.showWarningDialog(AdActivity.this, R.string.error_load_ad);
                showAdButton.setText(R.string.error);
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "onAdOpened: ");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "USER_CLOSE_AD: ");
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "USER_CLICKED_AD");

                if (!adClicked) {
                    adClicked = true;

                    //update ad
                    if (GameUtils.isNetworkConnected(AdActivity.this)) {

                        // The button is greyed and disabled while the update is pending and is
                        // enabled again only when a later status reply grants access.
                        showAdButton.setBackgroundResource(R.drawable.btn_bg_grey);
                        showAdButton.setEnabled(false);

                        // The reply returns to onResponse under AD_UPDATE.
                        ApiClient.create(AdActivity.this).post(EventCodes.AD_UPDATE, "http://play-server.example/api/user/UpdateAd", "");
                    }
                }
            }
        });
    }

    private void showAd(){
        // A tap before loading finishes is ignored.
        if (interstitialAd.isLoaded())
            interstitialAd.show();
    }

    public static void start(Activity activity){
        Intent intent = new Intent(activity, AdActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Posts the status request only when GameUtils.checkInternet passes, then shows a
     * non-cancelable progress dialog that the AD_STATUS reply dismisses. Any exception is printed
     * and swallowed.
     */
    private void requestAdStatus(){
        try {
            if (GameUtils.checkInternet(this)) {
                ApiClient.create(this).post(EventCodes.AD_STATUS, "http://play-server.example/api/user/GetStatusAd", "");

                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(int code, boolean success, String response) {

        // Reward path: store result.balansNew in the session, show the reward text, then request
        // status again so the button and the waiting text reflect the new state.
        if (code == EventCodes.AD_UPDATE){ //ad update
            if (success){
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A parse failure keeps the old balance and skips the gift text, but status is
                    // still requested below.
                    double balance = jObj.getJSONObject("result").getDouble("balansNew");
                    App.currentUser.session.setBalance(balance);

                    bottomText.setText(String.format(getString(R.string.you_gift),
                            GameUtils.formatNumber(user.getAdReward()), user.getCurrency().getName()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //show again
                requestAdStatus();
            }

        } else if (code == EventCodes.AD_STATUS) {

            // Dismissed before success is checked, so a failed request does not leave the blocking
            // dialog up.
            progressDialog.dismiss();

            if (success) {
                try {
                    JSONObject object = new JSONObject(response);

                    // Only a null or absent error field counts as a valid reply; otherwise the
                    // screen keeps its current state.
                    if (object.isNull("error")) {
                        JSONObject result = object.getJSONObject("result");
                        // accessToSeeAd chooses between loading a fresh ad and showing the waiting
                        // time, formatted from interval by GameUtils.formatDuration.
                        accessToAd = result.getBoolean("accessToSeeAd");
                        int interval = result.getInt("interval");

                        if (accessToAd) {
                            // Resetting adClicked lets the next click on the newly loaded ad earn
                            // a reward.
                            adClicked = false;
                            showAdButton.setText(R.string.wait);
                            interstitialAd.loadAd(new AdRequest.Builder().build());
                            showAdButton.setBackgroundResource(R.drawable.button_bg);
                            showAdButton.setEnabled(true);

                            topText.setText(String.format(getString(R.string.ad_desc_click),
                                    GameUtils.formatNumber(user.getAdReward()), user.getCurrency().getName()));

                            bottomText.setText("");
                        } else {
                            showAdButton.setBackgroundResource(R.drawable.btn_bg_grey);
                            showAdButton.setEnabled(false);

                            topText.setText(String.format(getString(R.string.show_ad_time),
                                    user.getCurrency().getName(), GameUtils.formatDuration(interval)));

                        }

                        // Rebuilds the options menu so onCreateOptionsMenu sees the new accessToAd
                        // value.
                        invalidateOptionsMenu();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops ad callbacks from reaching this screen after it is
        // destroyed; interstitialAd is null when the balance-limit branch ran.
        if (interstitialAd!=null)
            interstitialAd.setAdListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh){
            // Refresh runs the status request again, with its progress dialog.
            requestAdStatus();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pay menu is shown only when the balance limit was not reached and the server has
        // denied access.
        if (showPayMenu && !accessToAd) {
            getMenuInflater().inflate(R.menu.ad_pay, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
}
