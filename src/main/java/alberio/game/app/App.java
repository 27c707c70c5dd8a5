/*
 * Application singleton that owns process-wide state: the current user model, display density, a
 * main-thread Handler, the preferences that hold the login, password and flags, and a SoundPool
 * with three preloaded effects. onCreate sets all of this up, and other classes depend on it
 * having run: App.post needs mainHandler and the preference helpers need prefs. authenticate
 * parses a server login reply on a worker thread into a fresh CurrentUser. It then returns to the
 * main thread to check the app version and open either the preview screen or the game screen. Any
 * parse failure logs the user out and closes the calling screen.
 */
package alberio.game.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import alberio.game.R;
import alberio.game.activities.GameActivity;
import alberio.game.activities.PreviewActivity;
import alberio.game.models.BirdItem;
import alberio.game.models.CurrentUser;
import alberio.game.models.Currency;
import alberio.game.models.GameHistory;
import alberio.game.models.TransferAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    /**
     * Bound to the main looper in onCreate; post and postDelayed throw a NullPointerException if
     * they are called before that.
     */
    private static volatile Handler mainHandler;
    /**
     * authenticate and logout replace this whole object instead of changing its fields, so any
     * code that holds an older reference keeps seeing the old data.
     */
    public static CurrentUser currentUser;
    /**
     * Stays 1.0 until onCreate reads the real display metrics.
     */
    public static float density;
    private static volatile App instance;
    private static SharedPreferences prefs;
    private SoundPool soundPool;
    /**
     * These are the IDs returned by SoundPool.load; each stays 0 until the loader thread in
     * initSounds assigns it.
     */
    public static int soundViborFishek;
    public static int soundShar;
    public static int soundMessage;

    static {
        density = 1.0f;
        currentUser = new CurrentUser();
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Both run the runnable on the main thread; a delay of 0 uses plain post, and any other value
     * is passed to postDelayed in milliseconds.
     */
    public static void post(final Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public static void postDelayed(Runnable runnable, long delay) {
        if (delay == 0) {
            mainHandler.post(runnable);
        } else {
            mainHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Returns true when the server's appVersion is at most 21, the same number ApiClient sends in
     * its appVersion header. Otherwise it shows a non-cancelable dialog and returns false, so the
     * caller skips navigation. Both buttons finish the activity, and one opens the store page
     * first. Example: appVersion 22 shows the dialog, while 21 passes.
     */
    private boolean checkVersion(final Activity activity, int appVersion) {
        if (appVersion > 21) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.update);
            dialog.setMessage(R.string.update_avialable);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.updatee, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    String appPackageName = App.this.getPackageName();
                    // Tries the store app's URI first; if starting it throws, falls back to the
                    // web page for the same package name.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent2);
                    }
                    activity.finish();
                }
            });
            dialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
            dialog.create().show();
            return false;
        }
        return true;
    }

    /**
     * Opens the named asset and loads it with priority 1; the descriptor is closed as soon as load
     * returns.
     */
    private int loadSound(String name) {
        AssetFileDescriptor fd = null;
        try {
            fd = getAssets().openFd(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int sound = this.soundPool.load(fd, 1);
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sound;
    }

    private void initSounds() {
        // The builder-based SoundPool exists from Lollipop on, and older devices use the
        // deprecated constructor. The two paths allow different stream counts: 2 on the new path,
        // 5 on the old one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPoolLollipop();
        } else {
            createSoundPoolLegacy();
        }
        // Loading runs off the main thread, so each sound ID reads 0 until its own load call has
        // returned.
        new Thread(new Runnable() {
            public void run() {
                App.soundViborFishek = App.this.loadSound("vibor_fishek.mp3");
                App.soundShar = App.this.loadSound("shar_v_shar.mp3");
                App.soundMessage = App.this.loadSound("msg.mp3");
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createSoundPoolLollipop() {
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(2).build();
    }

    @SuppressWarnings("deprecation")
    private void createSoundPoolLegacy() {
        this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * If releaseSoundPool has cleared the pool, this rebuilds it and restarts the background
     * loads, which reassigns the IDs; a call made right after that may find its sound not yet
     * loaded. It plays at full volume on both channels, with priority 1, no loop and normal rate.
     * Any exception is only logged.
     */
    public void playSound(int sound) {
        try {
            if (soundPool == null) {
                initSounds();
            }
            soundPool.play(sound, 1, 1, 1, 0, 1);
        } catch (Exception e) {
            Log.e("App", "play: " + e.getMessage());
        }
    }

    /**
     * Parses json on a new thread, so no views may be touched here; the version check and
     * navigation are posted back to the main thread. openPreviews lets the caller choose the
     * preview screen when the reply carries a previews array.
     */
    public void authenticate(final Activity activity, final JSONObject json, final boolean openPreviews) {
        new Thread(new Runnable() {
            public void run() {


                try {
                    // Starts from an empty user, so fields that are missing from this reply never
                    // carry over from an earlier session.
                    App.currentUser = new CurrentUser();

                    JSONObject userInfo = json.getJSONObject("userInfo");

                    // This also saves the login and password to preferences before the rest is
                    // parsed; if a later step throws, the catch below calls logout, which clears
                    // them again.
                    App.this.setUserInfo(userInfo);

                    JSONArray gameHistories = json.getJSONArray("gameHistories");
                    App.currentUser.session.getGameHistories().clear();
                    for (int i = 0; i < gameHistories.length(); i++) {
                        long id = gameHistories.getJSONObject(i).getLong("id");
                        double balans = gameHistories.getJSONObject(i).getDouble("balans");
                        App.currentUser.session.getGameHistories().add(new GameHistory(id, balans));
                    }

                    // Every settings key read with a get method is required; a missing or mistyped
                    // key throws JSONException and jumps to the catch, which logs the user out.
                    final JSONObject settings = json.getJSONObject("settings");
                    App.currentUser.setDemo(settings.getBoolean("isDemo"));
                    App.currentUser.setMaxNumbersGame(settings.getInt("maxNumbersGame"));
                    App.currentUser.setMaxSelectNumbers(settings.getInt("maxSelectNumbers"));
                    App.currentUser.setMainTimeGameSeconds(settings.getInt("mainTimeGameSeconds"));
                    App.currentUser.setFreeTimeGameSeconds(settings.getInt("freeTimeGameSeconds"));
                    App.currentUser.setSecondsForShowNumbers(settings.getInt("secondsForShowNumbers"));
                    App.currentUser.setMinTransfer(settings.getDouble("minAmountTransfer"));
                    // minBalance is filled from the limitAmountTransfer key, not from a key named
                    // like the setter.
                    App.currentUser.setMinBalance(settings.getDouble("limitAmountTransfer"));
                    App.currentUser.setCountSelected(settings.getBoolean("isShowCountSelectedNumber"));

                    App.currentUser.setMainAdNeeded(settings.getBoolean("isShowAd"));
                    App.currentUser.setAdPaymentEnabled(settings.getBoolean("isShowExitAd"));
                    App.currentUser.setTransferAdNeeded(settings.getBoolean("isShowTransferAd"));
                    App.currentUser.setAksiyaAdNeeded(settings.getBoolean("isShowActionAd"));
                    App.currentUser.setAdPeriod(settings.getInt("showAdTime"));
                    App.currentUser.setAdBalanceLimit(settings.getInt("minBalansForSeeAd"));
                    App.currentUser.setAdReward(settings.getDouble("adCost"));

                    JSONObject mainCurrency = settings.getJSONObject("mainCurrency");
                    Currency currency = new Currency();
                    currency.setCurrencyId(mainCurrency.getInt("currencyId"));
                    currency.setName(mainCurrency.getString("currencyName"));
                    currency.setImage(mainCurrency.getString("image"));
                    currency.setAmount(mainCurrency.getDouble("amount"));
                    App.currentUser.setCurrency(currency);

                    JSONObject serverCurrency = settings.getJSONObject("serverCurrency");
                    currency = new Currency();
                    currency.setCurrencyId(serverCurrency.getInt("currencyId"));
                    currency.setName(serverCurrency.getString("currencyName"));
                    currency.setImage(serverCurrency.getString("image"));
                    currency.setAmount(serverCurrency.getDouble("amount"));
                    App.currentUser.setRealCurrency(currency);

                    // The only optional object in the reply; when it is absent, getFreeKassa()
                    // keeps whatever the fresh CurrentUser started with.
                    if (json.has("freeKassa")){
                        JSONObject freeKassaJson = json.getJSONObject("freeKassa");
                        App.currentUser.getFreeKassa().setId(freeKassaJson.getInt("id"));
                        App.currentUser.getFreeKassa().setSecret(freeKassaJson.getString("secret"));
                        App.currentUser.getFreeKassa().setUrl(freeKassaJson.getString("url"));
                    }

                    JSONArray rates = json.getJSONArray("rates");
                    List<BirdItem> rateList = new ArrayList<>();
                    for (int i = 0; i < rates.length(); i++) {
                        JSONObject rate = rates.getJSONObject(i);
                        rateList.add(new BirdItem(rate.getInt("rateId"), rate.getDouble("amount")));
                    }
                    App.currentUser.setBirdItems(rateList);

                    JSONArray transferAccounts = json.getJSONArray("transferAccounts");
                    List<TransferAccount> transferAccountList = new ArrayList<>();
                    for (int i = 0; i < transferAccounts.length(); i++) {
                        JSONObject ta = transferAccounts.getJSONObject(i);
                        TransferAccount transferAccount = new TransferAccount();
                        transferAccount.setId(ta.getLong("transferAccountId"));
                        transferAccount.setName(ta.getString("accountName"));
                        transferAccount.setMinAmount(ta.getDouble("minAmount"));
                        transferAccount.setMaxAmount(ta.getDouble("maxAmount"));
                        transferAccount.setPrefix(ta.getString("prefix"));
                        transferAccount.setHint(ta.getString("description"));
                        transferAccount.setImageUrl(ta.getString("imageUrl"));
                        // A JSON null dataUser is stored as an empty string and is not read with
                        // getString.
                        transferAccount.setNumber(ta.isNull("dataUser") ? "" : ta.getString("dataUser"));
                        transferAccountList.add(transferAccount);
                    }
                    App.currentUser.setTransferAccounts(transferAccountList);

                    // Navigation is posted to the main thread because dialogs and activity starts
                    // need it; the success line below is logged before this runnable runs.
                    post(new Runnable() {
                        public void run() {

                            try {
                                int appVersion = settings.getInt("appVersion");
                                if (App.this.checkVersion(activity, appVersion)) {
                                    // optJSONArray returns null when previews is absent, so such a
                                    // reply opens GameActivity even when openPreviews is true.
                                    JSONArray jsonArray = json.optJSONArray("previews");
                                    if (openPreviews && jsonArray != null) {
                                        ArrayList<String> previews = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            previews.add(jsonArray.getString(i));
                                        }
                                        PreviewActivity.start(activity, previews);
                                    } else {
                                        GameActivity.start(activity);
                                    }
                                    // The calling screen finishes 200 ms after the next screen has
                                    // been started.
                                    App.postDelayed(new Runnable() {
                                        public void run() {
                                            activity.finish();
                                        }
                                    }, 200);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                activity.finish();
                            }
                        }
                    });

                    Log.d("App", "Auth Succes");
                } catch (final Exception e1) {
                    App.post(new Runnable() {
                        public void run() {
                            Log.e("App", "Auth Error: " + e1.getMessage());
                            App.this.logout();
                            activity.finish();
                        }
                    });
                }
            }
        }).start();
    }

    public void saveLogin(String login) {
        prefs.edit().putString("PREF_LOGIN", login).apply();
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * All keys are required; a missing one is logged and rethrown as IllegalStateException, and
     * any fields set before it keep their new values.
     */
    public void setUserInfo(final JSONObject userInfo) {
        try {
            saveLogin(userInfo.getString("login"));
            savePassword(userInfo.getString("password"));
            App.currentUser.session.setUserId(userInfo.getLong("userId"));
            App.currentUser.session.setNickname(userInfo.getString("nickname"));
            App.currentUser.session.setLogin(userInfo.getString("login"));
            App.currentUser.session.setPassword(userInfo.getString("password"));
            App.currentUser.session.setToken(userInfo.getString("token"));
            App.currentUser.session.setBalanceDemo(userInfo.getDouble("balansDemo"));
            App.currentUser.session.setBalance(userInfo.getDouble("balans"));
            App.currentUser.session.setGiftVisible(userInfo.getBoolean("showId"));
            App.currentUser.session.setNewsCount(userInfo.getInt("newNewsCount"));

            Log.d("App", "setUserInfo: updated");
        } catch (JSONException e) {
            Log.e("App", "setUserInfo: " + e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    public void setMusicEnabled(boolean musicEnabled) {
        saveBoolean("PREF_MUSIC", musicEnabled);
    }

    /**
     * After a release, playSound rebuilds the pool the next time it is used.
     */
    public void releaseSoundPool() {
        try {
            if (this.soundPool != null) {
                this.soundPool.release();
                this.soundPool = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void savePassword(String password) {
        prefs.edit().putString("PREF_PASSWORD", password).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getLogin() {
        return prefs.getString("PREF_LOGIN", null);
    }

    public String getPassword() {
        return prefs.getString("PREF_PASSWORD", null);
    }

    public boolean isLoggedIn() {
        return getLogin() != null;
    }

    public boolean isMusicEnabled() {
        return getBoolean("PREF_MUSIC", false);
    }

    /**
     * Writing null for the login makes getLogin return null, so isLoggedIn reports false. It also
     * resets the music flag and swaps in an empty user.
     */
    public void logout() {
        saveLogin(null);
        savePassword(null);
        setMusicEnabled(false);
        currentUser = new CurrentUser();
    }

    /**
     * The order matters: instance and prefs are set first because later code, such as the
     * ApiClient headers and authenticate, reads them. The receiver registered here is never
     * unregistered in the code shown.
     */
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        density = getResources().getDisplayMetrics().density;
        mainHandler = new Handler(getApplicationContext().getMainLooper());
        registerReceiver(new AppOnlineReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initSounds();
    }
}
