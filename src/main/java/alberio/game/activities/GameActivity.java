/*
 * Runs the main betting screen: the player picks a bird (a stake) and then one of twenty numbered
 * cells, confirms the bet, and watches the round's drawn numbers animate in. Server replies from
 * ApiClient all arrive in onResponse, which sends them by event code to setGameData,
 * setSelectedNumbers or setRateInfo. The shared gameSession, and its roundData in particular,
 * holds the round state. A one-second Timer started only after the first game-info reply moves
 * timerState through GAME_TIME, SHOW_TIME and FREE_TIME, and reloads game info at the end of each
 * phase. Losing the connection cancels the timer. Getting it back, or pressing retry, sets
 * firstLoad so that a new timer is started.
 */
package alberio.game.activities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import alberio.game.R;
import alberio.game.adapters.WinsAdapter;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.AppOnlineReceiver;
import alberio.game.app.EventCodes;
import alberio.game.app.JsonBodies;
import alberio.game.models.BirdItem;
import alberio.game.models.CurrentUser;
import alberio.game.models.GameHistory;
import alberio.game.models.RoundData;
import alberio.game.utils.DialogFactory;
import alberio.game.utils.GameUtils;
import alberio.game.utils.NumberCell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends BaseActivity
        implements View.OnClickListener, AppOnlineReceiver.ConnectionListener,
                    ApiClient.ResponseCallback {

    /**
     * Prefix for every log line written by this activity.
     */
    private static final String TAG = GameActivity.class.getSimpleName();
    /**
     * Padding in pixels around bird images when they are in their normal state. It is worked out
     * once, when the class loads, from 5 dp.
     */
    public static final int PADDING = GameUtils.dpToPx(5);
    /**
     * Larger padding given to the birds that were not chosen, which makes them look smaller than
     * the highlighted one (8 dp in pixels).
     */
    public static final int PADDING_LARGE = GameUtils.dpToPx(8);
    /**
     * Static, so every instance shares it. onCreate fills it from App.currentUser and onDestroy
     * clears it, so one instance being destroyed leaves it null for any other.
     */
    private static CurrentUser gameSession;
    /**
     * Static flag for the double-tap exit in onBackPressed. A Handler clears it again 2000 ms
     * after the first tap.
     */
    private static boolean backPressed = false;
    private ObjectAnimator newsBadgeAnimator;
    private ObjectAnimator promoBadgeAnimator;
    private ObjectAnimator chatBadgeAnimator;
    /**
     * Created again on every startTimer call. showOffline, exitGame and the error dialog cancel
     * it, and a cancelled Timer is never reused.
     */
    private Timer timer;
    private InterstitialAd interstitialAd;
    /**
     * Stays DEFAULT while a game-info request is in flight, so timer ticks do nothing until
     * setGameData picks the next phase.
     */
    private TimerState timerState = TimerState.DEFAULT;
    /**
     * The activity itself, kept for use inside anonymous listeners where `this` means the
     * listener.
     */
    private Activity activity = this;
    /**
     * Only the newest confirmation dialog from selectRate. The GAME_TIME tick cancels it at 3
     * seconds or less, and losing the connection dismisses it.
     */
    private AlertDialog rateDialog = null;
    /**
     * Built once in initViews and shown again by showOffline whenever the connection drops.
     */
    private AlertDialog offlineDialog = null;
    private FrameLayout circleLayout;
    private FrameLayout progressLayout;
    private FrameLayout promoLayout;
    private LinearLayout ratesLayout;
    private LinearLayout numbersLayout;
    private ImageView musicButton;
    private ImageView paymentButton;
    private ImageView transferButton;
    private ImageView giftButton;
    private TextView titleText;
    private TextView secondsText;
    private TextView usersCountText;
    private TextView balanceText;
    private TextView newsCountText;
    private TextView promoCountText;
    private TextView chatCountText;
    private TextView demoText;
    private WinsAdapter winsAdapter;
    /**
     * True until the first successful setGameData, which then starts the timer. It is set back to
     * true before each reload that has to start a new timer.
     */
    private boolean firstLoad = true;
    /**
     * Set while a selected-count request is in flight, so the GAME_TIME tick does not post another
     * one. It is cleared when the COUNT_SELECTED reply arrives.
     */
    private boolean countPending = false;
    /**
     * Set once the SHOW_TIME tick has started the ball animation, so later SHOW_TIME ticks skip
     * it. The animation clears it after the last ball.
     */
    private boolean timeShifted = false;
    /**
     * Set when game time runs out. setGameData then knows the number already placed belongs to the
     * game that just ended, and onResponse knows an ADD_RATE reply is a carried-over bet.
     */
    private boolean rateFinished = false;
    /**
     * Id typed into the gift dialog. It is kept so the partner-id report after a successful gift
     * can send the same id.
     */
    private int giftUserId = 0;
    private int tickCount = 0;
    /**
     * Twenty cells. The cell for number n is at index n - 1, and selectRate, setSelectedNumbers
     * and animateNextNumber all depend on that.
     */
    private List<NumberCell> numberButtons = new ArrayList<>();
    /**
     * Kept in the same order as gameSession.getBirdItems(), so index i in one list goes with index
     * i in the other.
     */
    private List<ImageView> birdViews = new ArrayList<>();
    /**
     * Guards against a second tap opening another confirmation dialog. Every early return in
     * selectRate clears it, and so do the dialog's cancel and dismiss listeners.
     */
    private boolean numberBusy = false;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GameActivity.class));
    }

    /**
     * Leaves straight away when there is no user or session, in which case initViews is never run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        gameSession = App.currentUser;
        if (gameSession == null || gameSession.session == null) finish();
        else {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from connection events, matching the registration in onStart.
        AppOnlineReceiver.listener = null;
        if (timer != null) timer.cancel();
        GameUtils.stopMusic(this);
        App.getInstance().releaseSoundPool();
        gameSession = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The music flag works inverted here: music only plays while isMusicEnabled() is false, so
        // that is the only case that needs pausing.
        if (!App.getInstance().isMusicEnabled()) GameUtils.pauseMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!App.getInstance().isMusicEnabled()) GameUtils.playMusic(this);
        // gameSession can be null here even after a normal onCreate, because the static field is
        // cleared by any instance's onDestroy. The user is then sent back through SplashActivity.
        if (gameSession == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else updateBalance(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart rather than onCreate, and cleared in onDestroy.
        AppOnlineReceiver.listener = this;
    }

    @Override
    public void onResponse(int eventCode, boolean success, String response) {
        try {
            if (eventCode == EventCodes.GAME_INFO) {
                setGameData(response);
            } else if (eventCode == EventCodes.ADD_RATE) {
                if (success) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A null "error" means the server accepted the bet. The returned ids are
                        // stored so later game-info and result requests can refer to this bet.
                        if (json.isNull("error")) {
                            JSONObject result = json.getJSONObject("result");
                            Long rateUserId = result.getLong("rateUserId");
                            Long gameId = result.getLong("gameId");
                            gameSession.roundData.setRateUserId(rateUserId);
                            gameSession.roundData.setGameId(gameId);
                            // When rateFinished is true, this bet was carried over from the game
                            // that just ended, so the user is told the game goes on instead of
                            // being told the bet succeeded.
                            if (rateFinished) {
                                GameUtils.showInfoDialog(activity, R.string.game_continue);
                                rateFinished = false;
                            } else {
                                GameUtils.showNoticeDialog(activity, R.string.bet_succes);
                            }
                        } else {
                            String error = json.getString("error");
                            if (error.equals("notEnoughMoney")) {
                                GameUtils.showWarningDialog(activity, R.string.not_money);
                            } else {
                                GameUtils.showWarningDialog(activity, R.string.error_add_rate);
                            }
                            // A bet that was refused, or that failed to send, is undone locally.
                            // This clears the selection, the green cell and the ball row.
                            clearRate();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    GameUtils.showWarningDialog(this, R.string.error_add_rate);
                    clearRate();
                }
            } else if (eventCode == EventCodes.COUNT_SELECTED) {
                // Cleared even on failure, so the next multiple of 3 seconds can ask again.
                countPending = false;
                if (success) setSelectedNumbers(response);
            } else if (eventCode == EventCodes.RESULT_RATE) {
                // Here the result arrives separately from game info, so it is shown straight away
                // (currentRound false).
                if (success) setRateInfo(new JSONObject(response).getJSONObject("result"), false);
            }
        } catch (Exception e) {
            Log.e(TAG, "onRequest: " + e.getMessage());
        }
        hideProgress();
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        Log.d(TAG, "onlineReceiver: " + isConnected);
        try {
            if (isConnected) {
                // A reload only happens if the offline dialog was actually up, since that is the
                // only case where showOffline had stopped the timer.
                if (offlineDialog != null && offlineDialog.isShowing()) {
                    offlineDialog.dismiss();
                    firstLoad = true;
                    loadGameInfo();
                }
            } else {
                if (rateDialog != null && rateDialog.isShowing()) {
                    // The pending bet dialog is closed, because confirming it could not reach the
                    // server anyway.
                    rateDialog.dismiss();
                }
                showOffline();
            }
        } catch (Exception e) {
            Log.e(TAG, "onlineReceiver: " + e.getMessage());
            exitGame();
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressed) exitGame();
        else {
            backPressed = true;
            // The first tap only shows a hint. A second tap within 2000 ms exits the game.
            DialogFactory.createMessage(this, R.string.tap_again).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }

    /**
     * Parses the CurrentGameInfo reply and updates the round state and the timer phase. Any
     * failure (null reply, an "error" value or bad JSON) stops the timer and shows a blocking
     * dialog that offers exit or retry.
     */
    private void setGameData(String result) {
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.isNull("error")) {
                    // Layout of the reply: "result" holds "currentGame", optional "rateUserOld"
                    // and "rateUser" objects, and the news and promo counts.
                    JSONObject jsonResult = json.getJSONObject("result");
                    // current game
                    JSONObject jsonCurrentGame = jsonResult.getJSONObject("currentGame");

                    // setting
                    boolean isDemo = jsonCurrentGame.getBoolean("isDemo");
                    boolean showNumber = jsonCurrentGame.getBoolean("isShowNumber");

                    // Switching between demo and real play clears the stored game history, so
                    // entries from one mode never show up in the other.
                    if (isDemo != gameSession.isDemo()) {
                        gameSession.session.getGameHistories().clear();
                    }

                    gameSession.setDemo(isDemo);
                    updateDemoMode();

                    gameSession.setShowNumber(showNumber);

                    long idFromServer = jsonCurrentGame.getLong("gameId");

                    // the game changed: ask for the result of the previous rate, unless rateUserOld below brings it
                    if (gameSession.roundData.getGameId() != null && gameSession.roundData.getGameId() != idFromServer) {
                        // Asks for the result only when a bet id is still held and the game did
                        // not end while betting (rateFinished false). The reply is handled in
                        // onResponse under RESULT_RATE.
                        if (gameSession.roundData.getRateUserId() != null && !rateFinished) {
                            ApiClient.create(this).post(EventCodes.RESULT_RATE,
                                    "http://api.example/api/game/ResultRate", JsonBodies.rateUserIdJson(gameSession.roundData.getRateUserId()));
                        }
                    }

                    // timer info
                    int mainSeconds = jsonCurrentGame.getInt("mainSeconds");

                    // This branch only runs after the local game timer has run out (rateFinished),
                    // the server has moved to a new game, and a number is still selected.
                    if (rateFinished &&
                            gameSession.roundData.getGameId() != null && gameSession.roundData.getGameId() != idFromServer &&
                            gameSession.roundData.getSelected().size() > 0) {
                        // add new rate for old game for next game
                        if (!jsonResult.isNull("rateUserOld")) { // get win sum
                            setRateInfo(jsonResult.getJSONObject("rateUserOld"), false);
                        } else {
                            // The bet is sent again only if more than 3 seconds of the new game
                            // remain, which matches the limit selectRate uses. For example,
                            // mainSeconds 10 re-posts the stake with the first selected number,
                            // while mainSeconds 3 drops the bet and tells the user the game goes
                            // on.
                            if (mainSeconds > 3) {
                                ApiClient.create(this).post(EventCodes.ADD_RATE, "http://api.example/api/game/AddRate",
                                        JsonBodies.rateJson(gameSession.getRate(), gameSession.roundData.getSelected().get(0)));
                                // The old bet id is dropped now. The ADD_RATE reply stores the new
                                // one.
                                gameSession.roundData.setRateUserId(null);
                            } else {
                                rateFinished = false;
                                resetNumberBackgrounds();
                                gameSession.roundData.getSelected().clear();
                                gameSession.roundData.setRateUserId(null);
                                GameUtils.showInfoDialog(activity, R.string.game_continue);
                            }
                        }
                    } else {
                        // The carried-over case does not apply, so the flag is cleared here. That
                        // way a later ADD_RATE reply is treated as a normal bet.
                        rateFinished = false;
                    }

                    gameSession.roundData.setGameId(idFromServer);
                    gameSession.roundData.setGameSeconds(mainSeconds);
                    gameSession.roundData.setFreeSeconds(jsonCurrentGame.getInt("freeSeconds"));
                    gameSession.roundData.setShowSeconds(jsonCurrentGame.getInt("secondsShowNumbers"));

                    boolean status = jsonCurrentGame.getBoolean("status");
                    gameSession.roundData.setStatus(status);

                    // Phases in order. Any game seconds left means GAME_TIME; otherwise any show
                    // seconds means SHOW_TIME; otherwise FREE_TIME. For example, gameSeconds 0
                    // with showSeconds 12 starts the ball animation on the next tick.
                    timerState = gameSession.roundData.getGameSeconds() > 0 ? TimerState.GAME_TIME :
                            gameSession.roundData.getShowSeconds() > 0 ?
                                    TimerState.SHOW_TIME : TimerState.FREE_TIME;

                    // Drawn numbers and the user's result only exist once the server marks the
                    // game finished.
                    if (jsonCurrentGame.getBoolean("finished")) {
                        // set numbers
                        JSONArray gameNumbers = jsonCurrentGame.getJSONArray("gameNumbers");
                        if (gameNumbers.length() > 0) {
                            // check if count of circle's bird count needs to change
                            if (gameSession.getBirdCount() != gameNumbers.length()) {
                                gameSession.setBirdCount(gameNumbers.length());
                                updateCircleLayout();
                            }
                            List<Integer> gameNums = new ArrayList<>();
                            for (int i = 0; i < gameNumbers.length(); ++i) {
                                JSONObject numberJson = gameNumbers.getJSONObject(i);
                                int n = numberJson.getInt("number");
                                gameNums.add(n);
                            }
                            gameSession.roundData.setGameNumbers(gameNums);
                        }
                        // set user rate\win info
                        if (!jsonResult.isNull("rateUser")) {
                            // The outcome is only stored here. The FREE_TIME tick shows it later,
                            // after the balls have been animated.
                            setRateInfo(jsonResult.getJSONObject("rateUser"), true);
                        } else {
                            clearRate();
                        }
                    }
                    // news count
                    updateNewsCount(jsonResult.getInt("newsCount"));
                    // promo count
                    updatePromoCount(jsonResult.getInt("actionsCount"));
                    // The timer is only started on the first load after creation, a reconnect or a
                    // retry. Other reloads come from the running timer itself.
                    if (firstLoad) {
                        firstLoad = false;
                        startTimer();
                    }
                    return;
                }
            } catch (JSONException e) {
                Log.e(TAG, "setGameData: " + e.getMessage());
            }
        }
        // Every failed or rejected load ends here, so the countdown stops until the user picks
        // exit or retry.
        if (timer != null) timer.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setCancelable(false);
        builder.setMessage(R.string.error_get_data);

        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                exitGame();
            }
        });

        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                // Retry reloads with firstLoad set, so a successful reply starts a new timer in
                // place of the cancelled one.
                firstLoad = true;
                loadGameInfo();
            }
        });
        builder.create().show();
    }

    /**
     * Set win info received from server
     */
    private void setRateInfo(JSONObject json, boolean currentRound) {
        // Applies a bet result: it stores the new balance and adds a history entry. When
        // currentRound is true, only the win flag is kept for the FREE_TIME tick to show later.
        // Otherwise the result is shown at once and the bet is cleared. Missing fields are logged
        // and the rest is skipped.
        try {
            // user
            boolean isWin = json.getBoolean("winUser");
            double balance = json.getDouble("newBalans");
            gameSession.session.setBalance(balance);
            gameSession.session.addHistory(new GameHistory(json.getLong("historyId"),
                    json.getDouble("actionBalans")));
            if (currentRound) {
                gameSession.roundData.setWin(isWin);
            } else {
                gameSession.roundData.setRateUserId(null);
                gameSession.roundData.getSelected().clear();
                updateBalance(true);
                showWin(isWin);
                resetNumberBackgrounds();
            }
        } catch (Exception e) {
            Log.e(TAG, "setRateInfo: " + e.getMessage());
        }
    }

    private void showTitle(int text) {
        titleText.setText(text);
    }

    /**
     * Fills in how many players picked each number. It searches the reply array for number i + 1
     * for each cell, and uses 0 for numbers that are missing. For example, a reply
     * [{number:3,count:2},{number:7,count:5}] gives cell 3 a count of 2, cell 7 a count of 5 and
     * the others 0, for a total of 7.
     */
    private void setSelectedNumbers(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.isNull("error")) {
                JSONArray jsonResult = json.getJSONArray("result");
                int usersCount = 0;
                for (int i = 0; i < numberButtons.size(); ++i) {
                    NumberCell cell = numberButtons.get(i);
                    int count = 0;
                    for (int j = 0; j < jsonResult.length(); ++j) {
                        JSONObject numberJson = jsonResult.getJSONObject(j);
                        if (numberJson.getInt("number") == (i + 1)) {
                            count = numberJson.getInt("count");
                            break;
                        }
                    }
                    usersCount += count;
                    cell.setCount(count);
                }
                // The total is only shown to users whose id is 3 or less.
                if (gameSession.session.getUserId() <= 3) {
                    usersCountText.setVisibility(View.VISIBLE);
                    usersCountText.setText(String.format("Count: %d", usersCount));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setSelectedNumbers: " + e.getMessage());
        }
    }

    /**
     * Builds the whole screen once per creation: the offline dialog, the listeners, the number
     * grid and bird row, the wins list, the music state and the ad. It then either loads game info
     * or shows the offline dialog.
     */
    private void initViews() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.inet_offline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                exitGame();
            }
        });

        builder.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                firstLoad = true;
                // the button dismisses the dialog after this listener: load (and show it again if offline) after that
                App.post(new Runnable() {
                    @Override
                    public void run() {
                        loadGameInfo();
                    }
                });
            }
        });
        offlineDialog = builder.create();

        ratesLayout = findViewById(R.id.rates_lyt);
        progressLayout = findViewById(R.id.main_progress);
        // The progress overlay consumes every touch, so nothing underneath can be tapped while a
        // request is running.
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.news_btn).setOnClickListener(this);
        findViewById(R.id.chat_btn).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
        // The exit button is only kept for user ids of 3 or less.
        if (gameSession.session.getUserId() > 3) {
            findViewById(R.id.btn_exit).setVisibility(View.GONE);
        }
        promoLayout = findViewById(R.id.aksiya_lyt);
        findViewById(R.id.acsia_btn).setOnClickListener(this);
        musicButton = findViewById(R.id.music_btn);
        paymentButton = findViewById(R.id.payment_btn);
        transferButton = findViewById(R.id.transfer_btn);
        giftButton = findViewById(R.id.richy_btn);
        transferButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        paymentButton.setOnClickListener(this);
        giftButton.setOnClickListener(this);
        circleLayout = findViewById(R.id.circle_lyt);
        balanceText = findViewById(R.id.tv_balans);
        secondsText = findViewById(R.id.tv_second);
        newsCountText = findViewById(R.id.tv_news_count);
        chatCountText = findViewById(R.id.tv_chat_count);
        promoCountText = findViewById(R.id.tv_aksiya_count);
        titleText = findViewById(R.id.tv_title);
        demoText = findViewById(R.id.tv_demo);
        usersCountText = findViewById(R.id.tv_users__count);
        TextView idText = findViewById(R.id.tv_id);
        idText.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.id), gameSession.session.getUserId()));
        numbersLayout = findViewById(R.id.numbers_lyt);
        // The grid is 84% of the screen width. For example, a 360 dp screen gives int(302.4) = 302
        // dp, which is then converted to pixels.
        int width = GameUtils.dpToPx((int) (GameUtils.getScreenWidthDp() * 0.84));
        numbersLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        createNumberButtons();
        RecyclerView wonList = findViewById(R.id.list_wins);
        wonList.setLayoutManager(new LinearLayoutManager(this));
        winsAdapter = new WinsAdapter(this);
        wonList.setAdapter(winsAdapter);
        // The wins list height is 1.25 times 83% of the screen width. For example, with 360 dp:
        // int(298.8) = 298, then int(372.5) = 372 dp, which is converted to pixels.
        width = (int) (GameUtils.getScreenWidthDp() * 0.83);
        int height = GameUtils.dpToPx((int) (width * 1.25));
        wonList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height));
        if (GameUtils.isNetworkConnected(this)) loadGameInfo();
        else showOffline();
        // A true flag goes with the mute icon and no music. A false flag starts the music and
        // shows the voice icon.
        if (App.getInstance().isMusicEnabled()) {
            musicButton.setImageResource(R.drawable.ic_mute);
        } else {
            GameUtils.playMusic(activity);
            musicButton.setImageResource(R.drawable.ic_voice);
        }
        updateDemoMode();
        if (gameSession.session.isGiftVisible()) giftButton.setVisibility(View.VISIBLE);
        else giftButton.setVisibility(View.GONE);

        // Whenever the balance changes in CurrentUser, the chat badge is refreshed.
        gameSession.setBalanceListener(new CurrentUser.BalanceListener() {
            @Override
            public void onChanged() {
                updateChatCount(gameSession.getChatCount());
            }
        });

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Any ad that finishes loading is shown at once, so calling showAd means load and
                // then display.
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e(TAG, "onAdFailedToLoad: " + i);
            }
        });
        // load ad
        if (gameSession.isMainAdNeeded()) showAd();
    }

    /**
     * A count above 0 shows the chat badge with a pulse that scales it to 1.3x over 300 ms,
     * reverses and repeats forever. The animator is built once and reused. A count of 0 or less
     * hides the badge and drops the animator.
     */
    private void updateChatCount(int count) {
        if (count > 0) {
            chatCountText.setVisibility(View.VISIBLE);
            chatCountText.setText(String.valueOf(count));
            if (chatBadgeAnimator == null) {
                chatBadgeAnimator = ObjectAnimator.ofPropertyValuesHolder(chatCountText,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.3f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.3f));
                chatBadgeAnimator.setDuration(300);
                chatBadgeAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                chatBadgeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            }
            chatBadgeAnimator.start();
        } else {
            chatBadgeAnimator = null;
            chatCountText.setVisibility(View.GONE);
        }
    }

    /**
     * update player balance indicator
     */
    private void updateBalance(boolean resetWin) {
        // Redraws the balance and news badge from the session. When resetWin is true, it also
        // refreshes the wins list and may clear the chosen bird through checkLowBalance.
        balanceText.setText(gameSession.session.getBalanceText());
        updateNewsCount(gameSession.session.getNewsCount());
        if (resetWin) {
            winsAdapter.notifyDataSetChanged();
            checkLowBalance();
        }
    }

    /**
     * Create the game buttons
     */
    private void createNumberButtons() {
        // linear layout
        for (int i = 1; i <= 5; ++i) {
            // Five rows of four cells give the numbers 1 to 20.
            LinearLayout horizontalLayout = new LinearLayout(this);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            numbersLayout.addView(horizontalLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            for (int j = 1; j <= 4; ++j) {
                // Row i and column j give (i - 1) * 4 + j. For example, row 3, column 2 is number
                // 10, which ends up at index 9 of numberButtons.
                final int number = (i - 1) * 4 + j;
                NumberCell numberCell = new NumberCell(this);
                numberCell.bind(number, 0);
                horizontalLayout.addView(numberCell, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                numberCell.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while a confirmation is in progress. selectRate or the
                        // dialog listeners clear the flag again.
                        if (!numberBusy) {
                            numberBusy = true;
                            selectRate(number);
                        }
                    }
                });
                numberButtons.add(numberCell);
            }
        }

        // One tappable image per bird item, each with equal weight in the row. The image and
        // padding used here are the ones resetBirds goes back to.
        for (final BirdItem birdItem : gameSession.getBirdItems()) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            int m = GameUtils.dpToPx(3);
            params.setMargins(m, m, m, m);
            ratesLayout.addView(imageView, params);
            imageView.setPadding(PADDING, PADDING, PADDING, PADDING);
            imageView.setClickable(true);
            imageView.setImageResource(GameUtils.getRateDrawable(birdItem.getAmount(), 0));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBirdSelected(birdItem);
                }
            });
            birdViews.add(imageView);
        }
        // Sizes the ball row for the current bird count before any balls are drawn.
        updateCircleLayout();
    }

    /**
     * update badge counter
     */
    private void updateNewsCount(int count) {
        // Saves the count to the session before updating the badge, so updateBalance can redraw it
        // later. The badge behaves like the chat badge.
        gameSession.session.setNewsCount(count);
        if (count > 0) {
            newsCountText.setVisibility(View.VISIBLE);
            newsCountText.setText(String.valueOf(count));
            if (newsBadgeAnimator == null) {
                newsBadgeAnimator = ObjectAnimator.ofPropertyValuesHolder(newsCountText,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.3f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.3f));
                newsBadgeAnimator.setDuration(300);
                newsBadgeAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                newsBadgeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            }
            newsBadgeAnimator.start();
        } else {
            newsBadgeAnimator = null;
            newsCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Show win or lose dialog
     */
    private void showWin(boolean isWin) {
        // Shows a borderless win or lose popup and closes it on its own after 1500 ms, unless the
        // user has already closed it. Errors are logged and the popup is skipped.
        try {
            updateBalance(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.win_dialog, null);
            builder.setView(view);
            TextView textView = view.findViewById(R.id.tv_dial_win);
            if (isWin) {
                textView.setText(R.string.you_win);
                view.setBackgroundResource(R.drawable.dialog_bg_win);
            } else {
                textView.setText(R.string.you_lose);
                view.setBackgroundResource(R.drawable.dialog_bg_lose);
            }
            final AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
            App.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) dialog.dismiss();
                }
            }, 1500);
        } catch (Exception e) {
            Log.e(TAG, "showWin: " + e.getMessage());
        }
    }

    /**
     * Resize the circle layout to the bird count
     */
    private void updateCircleLayout() {
        // Each ball is (screen width dp - 4) / count wide, with integer division. For example, 360
        // dp and 6 balls give 59 dp per ball, a row 6 * 59 + 4 = 358 dp wide and 63 dp tall. A
        // count of 0 returns early to avoid dividing by zero.
        int count = gameSession.getBirdCount();
        if (count == 0) return;
        int size = (GameUtils.getScreenWidthDp() - 4) / count;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                GameUtils.dpToPx(count * size + 4),
                GameUtils.dpToPx(size + 4));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        circleLayout.setLayoutParams(params);
    }

    /**
     * update badge's counter
     */
    private void updatePromoCount(int count) {
        // Works like the news badge, except that the count is not stored in the session.
        if (count > 0) {
            promoCountText.setVisibility(View.VISIBLE);
            promoCountText.setText(String.valueOf(count));
            if (promoBadgeAnimator == null) {
                promoBadgeAnimator = ObjectAnimator.ofPropertyValuesHolder(promoCountText,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.3f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.3f));
                promoBadgeAnimator.setDuration(300);
                promoBadgeAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                promoBadgeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            }
            promoBadgeAnimator.start();
        } else {
            promoBadgeAnimator = null;
            promoCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Start game's timer
     */
    private void startTimer() {
        // Ticks every 1000 ms starting at once, and each tick's work is run on the UI thread. When
        // a phase ends, the state is set to DEFAULT and game info is reloaded. setGameData then
        // picks the next phase.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick can still be queued after onDestroy cleared the session, so it
                        // returns quietly.
                        if (gameSession == null) return;
                        RoundData roundData = gameSession.roundData;
                        switch (timerState) {
                            case DEFAULT:
                                Log.d(TAG, "Waiting request...");
                                break;
                            case GAME_TIME:
                                ++tickCount;
                                // game time
                                if (gameSession.roundData.getGameSeconds() > 0) {
                                    // Counts down one second per tick. For example, starting at 7
                                    // it shows 6, 5, 4, 3, 2, 1, 0. The open bet dialog is
                                    // cancelled once 3 or fewer seconds remain. If counting is
                                    // enabled, selected counts are requested at 6 and 3.
                                    int seconds = roundData.getGameSeconds() - 1;
                                    roundData.setGameSeconds(seconds);
                                    if (seconds <= 3 && rateDialog != null && rateDialog.isShowing()) {
                                        rateDialog.cancel();
                                    }
                                    secondsText.setTextColor(getResources().getColor(R.color.green));
                                    secondsText.setText(String.format(Locale.getDefault(), "%d", seconds));
                                    showTitle(R.string.rate_time);
                                    if (gameSession.shouldCountSelected() && seconds > 0 && seconds % 3 == 0 && !countPending) {
                                        requestSelectedCount();
                                    }
                                    return;
                                }
                                // Game time is over. rateFinished tells the next setGameData that
                                // any selected number belongs to the game that just ended.
                                rateFinished = true;
                                timerState = TimerState.DEFAULT;
                                loadGameInfo();
                                break;
                            case FREE_TIME:
                                // A result saved by setRateInfo(..., true) is shown once, on the
                                // first free-time tick, and then the selection is cleared so it is
                                // not shown again.
                                if (roundData.getSelected().size() > 0) {
                                    showWin(roundData.isWin());
                                    roundData.getSelected().clear();
                                }
                                // free time
                                if (gameSession.roundData.getFreeSeconds() > 0) {
                                    int seconds = roundData.getFreeSeconds() - 1;
                                    roundData.setFreeSeconds(seconds);
                                    secondsText.setTextColor(getResources().getColor(R.color.red));
                                    secondsText.setText(String.format(Locale.getDefault(), "%d", seconds));
                                    showTitle(R.string.game_starting);
                                    return;
                                } else {
                                    // At the end of free time the balls, selection and counts are
                                    // cleared, and a new RoundData replaces the round before the
                                    // next game is loaded.
                                    clearRate();
                                    resetCounts();
                                    gameSession.setRoundData(new RoundData());
                                }
                                timerState = TimerState.DEFAULT;
                                loadGameInfo();
                                break;
                            case SHOW_TIME:
                                titleText.setText(R.string.app_name);
                                // Runs only once per show phase: later ticks skip this while the
                                // balls are still animating.
                                if (!timeShifted) {
                                    // If more than half of the cycle is show time and the free
                                    // time can absorb it, the part of the cycle outside show time
                                    // is taken off free time and the balls are animated. For
                                    // example, with cycle 20, show 15 and free 30: 15 > 10 and 30
                                    // > 5, so free becomes 25. Otherwise, for example with show 8,
                                    // the show seconds are added to free time and the animation is
                                    // skipped.
                                    if (roundData.getShowSeconds() > gameSession.getCycleSeconds() / 2 &&
                                            roundData.getFreeSeconds() > gameSession.getCycleSeconds() -
                                                    roundData.getShowSeconds()) {
                                        roundData.setFreeSeconds(roundData.getFreeSeconds() -
                                                (gameSession.getCycleSeconds() - roundData.getShowSeconds()));
                                        timeShifted = true;
                                        animateNextNumber();
                                    } else {
                                        if (roundData.getShowSeconds() > 0)
                                            roundData.setFreeSeconds(roundData.getFreeSeconds() +
                                                    roundData.getShowSeconds());
                                        timerState = TimerState.FREE_TIME;
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Set player's number for next game
     */
    private void selectRate(final int num) {
        // Checks run in this order: wrong phase (silent), number already chosen, 4 or fewer
        // seconds left, no bird chosen. Each one clears numberBusy before returning. Only after
        // all of them does the confirmation dialog open.
        if (!App.getInstance().isMusicEnabled())
            App.getInstance().playSound(App.soundViborFishek);
        if (timerState != TimerState.GAME_TIME) {
            numberBusy = false;
            return;
        }
        RoundData roundData = gameSession.roundData;
        if (roundData.getSelected().size() > 0) {
            if (timerState == TimerState.GAME_TIME) {
                GameUtils.showPromptDialog(this, R.string.you_selected_number);
            }
            numberBusy = false;
            return;
        }
        if (gameSession.roundData.getGameSeconds() <= 4) {
            numberBusy = false;
            GameUtils.showPromptDialog(activity, R.string.you_cant_rate);
            return;
        }
        if (gameSession.getRate() == null) {
            GameUtils.showInfoDialog(this, R.string.first_select_rate);
            numberBusy = false;
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        builder.setCancelable(true);
        builder.setView(view);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                numberBusy = false;
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                numberBusy = false;
            }
        });
        TextView text = view.findViewById(R.id.confirm_tv);
        // The prompt fills the stake name with its currency and the chosen number into a format
        // string, both in red. Android N and later need the explicit legacy mode flag.
        text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.add_rate),
                        "<span style='color:red'>" + GameUtils.getRateName(gameSession.getRate()) +
                                " " + gameSession.getCurrency().getName() + "</span>", "<span style='color:red;'>" + num + "</span>"), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.add_rate),
                        "<span style='color:red'>" + GameUtils.getRateName(gameSession.getRate()) +
                                " " + gameSession.getCurrency().getName() + "</span>", "<span style='color:red;'>" + num + "</span>")));
        Button ok = view.findViewById(R.id.confirm_ok);
        Button cancel = view.findViewById(R.id.confirm_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRate();
                if (!App.getInstance().isMusicEnabled())
                    App.getInstance().playSound(App.soundViborFishek);
                rateDialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismiss fires the dismiss listener, which clears numberBusy before the bet
                // is sent.
                rateDialog.dismiss();
                if (!App.getInstance().isMusicEnabled())
                    App.getInstance().playSound(App.soundViborFishek);
                // Checked again because time kept running while the dialog was open. The limit is
                // 3 seconds here against 4 before opening, which matches the timer's auto-cancel.
                if (gameSession.roundData.getGameSeconds() <= 3) {
                    GameUtils.showPromptDialog(activity, R.string.you_cant_rate);
                    clearRate();
                } else {
                    if (GameUtils.isNetworkConnected(activity)) {
                        showProgress();
                        // The cell turns green and the number is recorded before the server
                        // replies. That blocks more picks, and a rejected bet is undone by
                        // clearRate in onResponse.
                        numberButtons.get(num - 1).view.setBackgroundResource(R.drawable.btn_num_green);
                        ApiClient.create(GameActivity.this).post(EventCodes.ADD_RATE, "http://api.example/api/game/AddRate",
                                JsonBodies.rateJson(gameSession.getRate(), num));
                        gameSession.roundData.getSelected().add(num);
                    } else {
                        clearRate();
                        showOffline();
                    }
                }
            }
        });
        rateDialog = builder.create();
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateDialog.show();
    }

    /**
     * Ask the partner service to grant a bird to the given user id
     */
    private void sendBonusGift(final int userId) {
        // Runs the request on a background thread and switches to the UI thread to handle the
        // reply. A reply of "1" means success and "2" means already gifted. Both hide the gift
        // button for good. Any other reply keeps the button so the user can try again.
        new Thread(new Runnable() {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            String resultText = "";

            @Override
            public void run() {
                try {
                    // Sent as form data: the typed user id and the device id from
                    // GameUtils.getAndroidId.
                    String postData = "user_id=" + userId + "&phone_id=" +
                            GameUtils.getAndroidId(activity);
                    URL url = new URL("https://partner.example/events/bonus");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(postData.getBytes());
                    InputStream inputStream = connection.getInputStream();
                    StringBuffer buffer = new StringBuffer();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    resultText = buffer.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resultText.equals("1")) {
                                GameUtils.showNoticeDialog(activity, R.string.you_gift_bird);
                                // After a successful gift, the typed id is also reported to the
                                // game API under event code 999.
                                ApiClient.create(GameActivity.this).post(999, "http://api.example/api/user/PartnerId", JsonBodies.richyIdJson(giftUserId));
                            } else if (resultText.equals("2")) {
                                GameUtils.showPromptDialog(activity, R.string.you_already_gift_bird);
                            } else {
                                GameUtils.showPromptDialog(activity, R.string.wrong_id);
                                return;
                            }
                            gameSession.session.setGiftVisible(false);
                            giftButton.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "run: " + e.getMessage());
                } finally {
                    // The reader and connection are closed on every path, including failures,
                    // which are only logged.
                    try {
                        if (reader != null) reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "run: " + e.getMessage());
                    }
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Update view depending on demo status
     */
    private void updateDemoMode() {
        // Demo mode hides the transfer, payment and promo controls and shows the demo label. After
        // that the balance is redrawn without touching the wins list.
        if (gameSession.isDemo()) {
            transferButton.setVisibility(View.GONE);
            demoText.setVisibility(View.VISIBLE);
            paymentButton.setVisibility(View.GONE);
            promoLayout.setVisibility(View.GONE);
        } else {
            transferButton.setVisibility(View.VISIBLE);
            demoText.setVisibility(View.GONE);
            paymentButton.setVisibility(View.VISIBLE);
            promoLayout.setVisibility(View.VISIBLE);
        }
        updateBalance(false);
    }

    /**
     * Show last-round's winning numbers
     */
    private void animateNextNumber() {
        // Adds one ball per call and chains through the slide-in listener until the row holds
        // getBirdCount() balls. The child count at the start of a call is the index of the number
        // drawn in that call. For example, the fourth ball (count 3) rotates for 1150 ms and
        // slides in over 1700 ms.
        secondsText.setVisibility(View.INVISIBLE);
        final RoundData roundData = gameSession.roundData;
        final int amount = gameSession.getBirdCount();
        if (amount == 0 || roundData.getGameNumbers().size() == 0) return;
        final int size = (GameUtils.getScreenWidthDp() - 4) / amount;
        final int count = circleLayout.getChildCount();
        final int number = roundData.getGameNumbers().get(count);
        final TextView tv = GameUtils.createBallView(this, String.valueOf(number), size);
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Each ball's frame gets a right margin of one ball width for every ball already placed.
        if (count > 0)
            params.setMargins(0, 0, GameUtils.dpToPx(size * count), 0);

        frameLayout.addView(tv);
        circleLayout.addView(frameLayout, params);
        final Animation rotateAnimation = GameUtils.createRotateAnimation(1000 + count * 50);
        Animation slideInAnimation = GameUtils.createSlideInAnimation(2000 - count * 100);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(slideInAnimation);
        tv.startAnimation(animationSet);

        // Only the slide-in animation is listened to. When it ends, the endless-looking rotation
        // is cancelled with it.
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!App.getInstance().isMusicEnabled())
                    App.getInstance().playSound(App.soundShar);
                rotateAnimation.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A drawn number that the user selected turns red, and every other drawn
                        // number turns yellow.
                        if (roundData.getSelected().size() > 0 && roundData.getSelected().contains(number)) {
                            numberButtons.get(number - 1).view.setBackgroundResource(R.drawable.btn_num_red);
                        } else {
                            numberButtons.get(number - 1).view.setBackgroundResource(R.drawable.btn_num_yellow);
                        }
                    }
                });
                // After the last ball, the ball phase hands over to free time and the countdown
                // text comes back.
                if (amount == circleLayout.getChildCount()) {
                    timeShifted = false;
                    timerState = TimerState.FREE_TIME;
                    secondsText.setVisibility(View.VISIBLE);
                } else {
                    animateNextNumber();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Sets every cell's player count back to 0 at the end of free time.
     */
    private void resetCounts() {
        for (NumberCell cell : numberButtons) {
            cell.setCount(0);
        }
    }

    /**
     * check if has enough money for next round
     */
    private void checkLowBalance() {
        // If the balance can no longer cover the chosen bird's stake, the choice is cleared so the
        // user has to pick again.
        if (gameSession.getRate() != null) {
            double value = GameUtils.getRateValue(gameSession.getRate());
            if (gameSession.session.getBalance() < value) resetBirds();
        }
    }

    /**
     * Clear winning numbers' images and update buttons backgrounds
     */
    private void clearRate() {
        // Wrapped in runOnUiThread so callers on any thread can use it, because it changes views
        // and round state together.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                circleLayout.removeAllViews();
                circleLayout.requestLayout();
                gameSession.roundData.setRateUserId(null);
                gameSession.roundData.getSelected().clear();
                resetNumberBackgrounds();
            }
        });
    }

    /**
     * Reset number buttons backgrounds
     */
    private void resetNumberBackgrounds() {
        // Only resets the backgrounds. Counts and selection are left as they are.
        for (NumberCell cell : numberButtons) {
            cell.view.setBackgroundResource(R.drawable.btn_num_default);
        }
    }

    /**
     * Reset all birds to default images
     */
    private void resetBirds() {
        // The images are reset on the UI thread, but the rate is cleared straight away on the
        // calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int n = 0;
                for (ImageView v : birdViews) {
                    v.setImageResource(GameUtils.getRateDrawable(gameSession.getBirdItems().get(n++).getAmount(), 0));
                    v.setPadding(PADDING, PADDING, PADDING, PADDING);
                }
            }
        });
        gameSession.setRate(null);
    }

    /**
     * Chooses the stake for the next bet. Changing it is refused once a bet id exists or a number
     * is selected. A stake above the balance is refused with a warning. The chosen bird gets
     * drawable state 1 with no padding, and the others get state 2 with the large padding.
     */
    private void onBirdSelected(final BirdItem bird) {
        if (!App.getInstance().isMusicEnabled())
            App.getInstance().playSound(App.soundViborFishek);
        final RoundData roundData = gameSession.roundData;
        if (roundData.getRateUserId() != null || roundData.getSelected().size() > 0) {
            // Outside game time the change is refused without any prompt.
            if (timerState == TimerState.GAME_TIME)
                GameUtils.showPromptDialog(activity, R.string.you_reated);
            return;
        }
        if (bird.getAmount() > gameSession.session.getBalance()) {
            GameUtils.showWarningDialog(this, R.string.not_money);
            return;
        }
        if (roundData.getRateUserId() == null) {
            gameSession.setRate(bird.getId());
            for (int i = 0; i < App.currentUser.getBirdItems().size(); ++i) {
                ImageView birdView = birdViews.get(i);
                BirdItem birdItem = gameSession.getBirdItems().get(i);
                if (birdItem.getId() == bird.getId()) {
                    birdView.setImageResource(GameUtils.getRateDrawable(birdItem.getAmount(), 1));
                    birdView.setPadding(0, 0, 0, 0);
                } else {
                    birdView.setImageResource(GameUtils.getRateDrawable(birdItem.getAmount(), 2));
                    birdView.setPadding(PADDING_LARGE, PADDING_LARGE, PADDING_LARGE, PADDING_LARGE);
                }
            }
            // The hint to pick a number is only shown if more than 5 seconds of game time remain.
            if (gameSession.roundData.getGameSeconds() > 5)
                GameUtils.showInfoDialog(this, R.string.select_number);
        }
    }

    private void loadGameInfo() {
        if (GameUtils.isNetworkConnected(this)) {
            showProgress();
            // Sends the current bet id, or 0 when there is none, so the server can return this
            // user's result in "rateUser".
            ApiClient.create(this).post(EventCodes.GAME_INFO, "http://api.example/api/game/CurrentGameInfo", JsonBodies.rateUserJson(gameSession.roundData.getRateUserId() == null ? 0 : gameSession.roundData.getRateUserId()));
        } else showOffline();
    }


    private void requestSelectedCount() {
        // Marked pending before the network check. When offline, no request is sent.
        countPending = true;
        if (GameUtils.isNetworkConnected(this))
            ApiClient.create(this).post(EventCodes.COUNT_SELECTED, "http://api.example/api/game/CountSelectedNumber", "");
    }

    private void showOffline() {
        if (timer != null) timer.cancel();
        // Cancels the timer first, so no phase advances while offline. Reconnecting or retrying
        // starts a new one.
        if (!offlineDialog.isShowing()) offlineDialog.show();
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    private void exitGame() {
        if (timer != null) timer.cancel();
        finish();
    }

    private void showAd() {
        if (GameUtils.isNetworkConnected(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Handles the header and toolbar buttons. Each tap plays the click sound when the music flag
     * is false, and a dialog built in a case is shown after the switch.
     */
    @Override
    public void onClick(View view) {
        if (!App.getInstance().isMusicEnabled())
            App.getInstance().playSound(App.soundViborFishek);
        AlertDialog alertDialog = null;
        switch (view.getId()) {
            case R.id.news_btn:
                NewsActivity.start(activity);
                break;
            case R.id.chat_btn:
                ChatActivity.start(activity);
                break;
            case R.id.payment_btn:
                SelectPaymentActivity.start(activity);
                break;
            case R.id.richy_btn:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.enter_id_richy);
                final EditText input = new EditText(this);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString();
                        // An empty entry gets a warning. A non-empty one is only sent when
                        // GameUtils.hasDeviceIdAccess allows it.
                        if (text.length() > 0) {
                            if (GameUtils.hasDeviceIdAccess(activity)) {
                                giftUserId = Integer.parseInt(text);
                                sendBonusGift(giftUserId);
                            }
                        } else {
                            GameUtils.showWarningDialog(activity, R.string.wrong_id);
                        }
                    }
                });
                alertDialog = builder.create();
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setGravity(Gravity.CENTER);
                input.setHint("ID");
                input.setHintTextColor(getResources().getColor(R.color.grey));
                // Input is limited to 8 digits, so the largest value, 99,999,999, fits in an int
                // for parseInt.
                input.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(8)
                });
                alertDialog.setView(input, GameUtils.dpToPx(10), 0, GameUtils.dpToPx(10), 0);
                break;
            case R.id.music_btn:
                // Toggles the inverted flag: true goes to false with the music playing and the
                // voice icon, and false goes to true with the music paused and the mute icon.
                if (App.getInstance().isMusicEnabled()) {
                    App.getInstance().setMusicEnabled(false);
                    GameUtils.playMusic(activity);
                    musicButton.setImageResource(R.drawable.ic_voice);
                } else {
                    GameUtils.pauseMusic();
                    App.getInstance().setMusicEnabled(true);
                    musicButton.setImageResource(R.drawable.ic_mute);
                }
                break;
            case R.id.btn_exit:
                builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.desc_exit);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Logging out stops the timer, clears the app session and returns to the
                        // login screen.
                        if (timer != null) timer.cancel();
                        App.getInstance().logout();
                        LoginActivity.start(activity, "");
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                break;
            case R.id.acsia_btn:
                // Any needed ad is requested before the promo or transfer screen opens. It shows
                // whenever it finishes loading.
                if (gameSession.isAksiyaAdNeeded()) showAd();
                AksiyaActivity.start(this);
                break;
            case R.id.transfer_btn:
                if (gameSession.isTransferAdNeeded()) showAd();
                TransferActivity.start(activity);
                break;
        }
        if (alertDialog != null) alertDialog.show();
    }

    /**
     * DEFAULT means waiting for a game-info reply. Each other state names the phase whose
     * countdown the timer is running.
     */
    enum TimerState {
        GAME_TIME,
        SHOW_TIME,
        FREE_TIME,
        DEFAULT
    }
}
