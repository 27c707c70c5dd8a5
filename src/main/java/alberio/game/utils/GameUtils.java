/*
 * Static helpers shared across the game's screens. They look up the current user's bird items, map
 * rate values to drawables, convert dp to pixels, build dialogs, animations and a draggable view,
 * check connectivity, sign a payment URL with an MD5 digest, split or format time spans, and start
 * or stop AppSoundService. No state is kept here: methods read App.currentUser, App.density and
 * App.getInstance(), so those must be set before these helpers are called. Connectivity checks
 * either return a flag quietly or show a dialog, and the draggable view opens ChatActivity on a
 * tap only after isConnectedOrShowError passes.
 */
package alberio.game.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.activities.ChatActivity;
import alberio.game.app.App;
import alberio.game.app.AppSoundService;
import alberio.game.models.BirdItem;
import alberio.game.models.UserAccount;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Every method is static and works only from its arguments and shared application state, never
 * from fields of its own.
 */
public class GameUtils {


    /**
     * Linear scan of the current user's bird items for the first with a matching id, returning its
     * amount; 0 comes back when none matches, so a missing id and a zero amount look the same to
     * callers. Needs App.currentUser to be set.
     */
    public static double getRateValue(long id) {
        for (BirdItem item : App.currentUser.getBirdItems()) {
            if (item.getId() == id) {
                return item.getAmount();
            }
        }
        return 0;
    }

    /**
     * The value is truncated to int before matching, so 5.9 picks the 5 set; size selects the
     * variant, 0 big, 1 small, 2 dark. Any other value or size breaks out of the switch and ends
     * at the launcher icon, e.g. (7, 0) or (10, 3).
     */
    public static int getRateDrawable(double rateValue, int size) {
        switch ((int) rateValue) {
            case 1:
                if (size == 0)
                    return R.drawable.rate1_big;
                else if (size == 1)
                    return R.drawable.rate1_small;
                else if (size == 2)
                    return R.drawable.rate1_dark;
                break;
            case 5:
                if (size == 0)
                    return R.drawable.rate5_big;
                else if (size == 1)
                    return R.drawable.rate5_small;
                else if (size == 2)
                    return R.drawable.rate5_dark;
                break;
            case 10:
                if (size == 0)
                    return R.drawable.rate10_big;
                else if (size == 1)
                    return R.drawable.rate10_small;
                else if (size == 2)
                    return R.drawable.rate10_dark;
                break;
            case 50:
                if (size == 0)
                    return R.drawable.rate50_big;
                else if (size == 1)
                    return R.drawable.rate50_small;
                else if (size == 2)
                    return R.drawable.rate50_dark;
                break;
            case 100:
                if (size == 0)
                    return R.drawable.rate100_big;
                else if (size == 1)
                    return R.drawable.rate100_small;
                else if (size == 2)
                    return R.drawable.rate100_dark;
                break;
            case 500:
                if (size == 0)
                    return R.drawable.rate500_big;
                else if (size == 1)
                    return R.drawable.rate500_small;
                else if (size == 2)
                    return R.drawable.rate500_dark;
                break;
            case 1000:
                if (size == 0)
                    return R.drawable.rate1000_big;
                else if (size == 1)
                    return R.drawable.rate1000_small;
                else if (size == 2)
                    return R.drawable.rate1000_dark;
                break;
        }
        return R.mipmap.ic_launcher;

    }

    /**
     * Rounds up, so any fraction of a pixel becomes a whole one: with App.density 1.5, 1 dp gives
     * ceil(1.5) = 2 px. Zero is returned directly as 0.
     */
    public static int dpToPx(float dp) {
        if (dp == 0) {
            return 0;
        }
        return (int) Math.ceil(App.density * dp);
    }

    /**
     * The dialog is returned unshown; the caller shows and dismisses it.
     */
    public static ProgressDialog createProgressDialog(Context context, boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.wait));
        progressDialog.setCancelable(cancelable);
        return progressDialog;
    }

    public static Animation createSlideInAnimation(int duration) {
        // Starts one full parent width to the left (-1.0) and ends at the resting position with no
        // vertical movement; the accelerate interpolator makes it start slow and finish fast.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * ballSize is used in dp for both width and height and halved with integer division for the
     * text size in sp: ballSize 25 gives a 25 dp square with 12 sp text. The layout params are
     * FrameLayout ones with END gravity, so the ball is meant for a FrameLayout parent.
     */
    public static TextView createBallView(final Context context, String text, int ballSize) {
        TextView ball = new TextView(context);
        ball.setBackgroundResource(R.drawable.ic_ball);
        ball.setTypeface(ball.getTypeface(), Typeface.BOLD);
        ball.setTextColor(context.getResources().getColor(R.color.black));
        ball.setText(text);
        ball.setTextSize(TypedValue.COMPLEX_UNIT_SP, ballSize / 2);
        ball.setGravity(Gravity.CENTER);
        ball.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(ballSize), dpToPx(ballSize), Gravity.END));
        return ball;
    }


    /**
     * Format is the brand in upper case, a space, the model, then the Android release in
     * parentheses with no space before it; the fixed fallback is returned if building the string
     * throws.
     */
    public static String getDeviceName() {
        try {
            return String.format("%s %s(%s)", Build.BRAND.toUpperCase(), Build.MODEL, Build.VERSION.RELEASE);
        } catch (Exception e) {
            return "EmptyDevice";
        }
    }

    /**
     * The signature is the MD5 hex of account id, sum, secret and timestamp joined by colons; the
     * same ts and sum are then written into the URL, but the secret is not. paySum goes through %s
     * in both places, which uses Double.toString regardless of locale, so 100.0 appears as "100.0"
     * in the signed string and in the URL alike. Needs App.currentUser with a kassa account and a
     * session token, sent as us_t.
     */
    public static String buildPayUrl(double paySum) {
        UserAccount kassa = App.currentUser.getFreeKassa();
        long ts = System.currentTimeMillis();
        String sign = md5(kassa.getId() + ":" + paySum + ":" + kassa.getSecret() + ":" + ts);
        String url = String.format(
                Locale.getDefault(),
                "%s?m=%d&oa=%s&o=%d&s=%s&us_t=%s",
                kassa.getUrl(),
                kassa.getId(),
                paySum,
                ts,
                sign,
                App.currentUser.session.getToken());
        return url;
    }


    /**
     * Hex digest of the string's bytes in the platform default charset; null is returned only if
     * MD5 is unavailable.
     */
    public static String md5(String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // OR-ing 0x100 forces three hex digits and substring(1, 3) drops the leading 1,
                // keeping a leading zero: byte 0x0A gives "10a", then "0a". The result is always
                // 32 lowercase hex characters.
                hexString.append(Integer.toHexString(messageDigest[i] & 0xFF | 0x100).substring(1, 3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Shows the DialogFactory info dialog at once, so the context must be able to host a dialog.
     */
    public static void showInfoDialog(Context context, @StringRes int message) {
        DialogFactory.createInfoDialog(context, message, 0, true).show();
    }


    /**
     * Opens the URL in a Custom Tab tinted with colorPrimary and with the page title hidden.
     */
    public static void openCustomTab(Context context, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
        // Set animation
        builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left);
        // The exit pair mirrors the start pair, so closing the tab slides back the opposite way.
        builder.setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right);
        builder.setShowTitle(false);
        builder.build().launchUrl(context, Uri.parse(url));
    }

    /**
     * Only pauses the shared player held by AppSoundService; the service keeps running, unlike
     * stopMusic. Does nothing when no player exists yet.
     */
    public static void pauseMusic() {
        if (AppSoundService.player != null) {
            AppSoundService.player.pause();
        }
    }

    /**
     * A plain dialog whose single OK button cancels it; isConnectedOrShowError uses it for the
     * no-network message.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.create().show();
    }

    /**
     * The service comes from the application instance and the token from the view's window; any
     * failure, such as a null view, is printed and swallowed.
     */
    public static void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Installs a touch listener that drags the view with the finger and treats a single tap as a
     * request to open chat. Every event goes to the GestureDetector first; when it reports a tap,
     * the drag logic is skipped and ChatActivity starts only if the network check passes,
     * otherwise an error dialog shows.
     */
    public static void makeDraggable(final View v, final Activity activity) {

        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureListener());

        v.setOnTouchListener(
                new View.OnTouchListener() {
                    // Offset between the view's position and the finger's raw screen position,
                    // captured on ACTION_DOWN and reused on every ACTION_MOVE so the same point of
                    // the view stays under the finger.
                    float dX, dY;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        // onSingleTapUp is the only callback here that returns true, so this
                        // branch fires on the release of a tap; the preceding DOWN still reaches
                        // the switch below and records the offset.
                        if (gestureDetector.onTouchEvent(event)) {
                            if (GameUtils.isConnectedOrShowError(activity)) {
                                ChatActivity.start(activity);
                            }
                            return true;
                        }

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Raw coordinates are screen-relative, so the offset stays valid
                                // while the view itself moves.
                                dX = v.getX() - event.getRawX();
                                dY = v.getY() - event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Duration 0 makes each move jump straight to the finger position;
                                // x and y set absolute positions within the parent.
                                v.animate()
                                        .x(event.getRawX() + dX)
                                        .y(event.getRawY() + dY)
                                        .setDuration(0)
                                        .start();
                                break;
                            default:
                                // Other actions, including ACTION_UP after a drag, return false
                                // and are left unconsumed.
                                return false;
                        }

                        return true;
                    }
                }
        );

    }


    /**
     * Returns true when a network is connected or connecting. Otherwise shows a non-cancelable
     * dialog whose only button finishes the activity, and returns false at once without waiting
     * for the user; a failure to show the dialog is printed and ignored.
     */
    public static boolean checkInternetOrExit(final Activity context) {

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        } else {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.not_inet);
            alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            alertDialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    context.finish();
                }
            });
            try {
                alertDialog.create().show();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same test as checkInternetOrExit, but the dialog can be cancelled and its button only closes
     * it, leaving the activity open; a failure to show the dialog is not caught here.
     */
    public static boolean checkInternet(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage(R.string.not_inet);
            alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.create().show();

        }
        return false;
    }


    /**
     * @return width of the screen in dp units
     */
    public static int getScreenWidthDp() {
        // The division truncates: 1080 px at density 2.625 gives 411.4, returned as 411.
        Resources resources = App.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return widthDp;
    }

    public static Animation createRotateAnimation(int duration) {
        // Pivot at the centre of the view itself (half its own width and height); one full turn
        // per duration at constant speed, repeated until the animation is cancelled.
        Animation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);

        return animation;
    }

    /**
     * Whole values lose the trailing .0: 5.0 gives "5" while 5.5 gives "5.5". The int cast
     * saturates, so a value beyond int range never equals it and goes through
     * String.valueOf(value).
     */
    public static String formatNumber(double value) {
        int i = (int) value;
        if (value == i) {
            return String.valueOf(i);
        }
        return String.valueOf(value);
    }


    /**
     * Same lookup as getRateValue, but returns the item's name, or an empty string when no item
     * matches.
     */
    public static String getRateName(long id) {
        for (BirdItem item : App.currentUser.getBirdItems()) {
            if (item.getId() == id) {
                return item.getName();
            }
        }
        return "";
    }


    /**
     * Each unit of a countdown split into a tens digit and a units digit; filled by
     * toCountdownDigits.
     */
    public static class CountdownDigits {
        public int dayTens;
        public int dayUnits;
        public int hourTens;
        public int hourUnits;
        public int minuteTens;
        public int minuteUnits;
        public int secondTens;
        public int secondUnits;
    }

    /**
     * The marker string is returned when reading the setting throws; the read itself may also
     * yield null, and hasDeviceIdAccess checks for both.
     */
    public static String getAndroidId(Context context) {
        String deviceId;
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            deviceId = "device_id_not_found";
        }
        return deviceId;
    }

    public static void showWarningDialog(Context context, @StringRes int message) {
        DialogFactory.createWarningDialog(context, message, 0, true).show();
    }

    /**
     * Requires a connected network, not merely connecting as checkInternet accepts; on failure
     * shows the error alert with the no-internet text and returns false.
     */
    public static boolean isConnectedOrShowError(Activity context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        showAlertDialog(context, context.getString(R.string.error), context.getString(R.string.not_inet));
        return false;
    }


    /**
     * Peels off days, hours, minutes and seconds in turn with division and remainder, then splits
     * each into tens and units. Example: 93784 s gives 1 day (rest 7384), 2 hours (rest 184), 3
     * minutes (rest 4) and 4 seconds, so the digits read 01 02 03 04. A day count above 99 leaves
     * dayTens above 9.
     */
    public static CountdownDigits toCountdownDigits(long sec) {
        long rest = sec;
        final CountdownDigits cd = new CountdownDigits();
        if (rest >= 86400) {
            int day = (int) rest / 86400;
            if (day < 10) {
                cd.dayTens = 0;
            } else {
                cd.dayTens = day / 10;
                day %= 10;
            }
            cd.dayUnits = day;
            rest = rest % 86400;
        } else {
            cd.dayTens = 0;
            cd.dayUnits = 0;
        }

        if (rest >= 3600) {
            int h = (int) rest / 3600;
            if (h < 10) {
                cd.hourTens = 0;
            } else {
                cd.hourTens = h / 10;
                h %= 10;
            }
            cd.hourUnits = h;
            rest = rest % 3600;
        } else {
            cd.hourTens = 0;
            cd.hourUnits = 0;
        }
        if (rest >= 60) {
            int m = (int) rest / 60;
            if (m < 10) {
                cd.minuteTens = 0;
            } else {
                cd.minuteTens = m / 10;
                m %= 10;
            }
            cd.minuteUnits = m;
            rest = rest % 60;
        } else {
            cd.minuteTens = 0;
            cd.minuteUnits = 0;
        }

        // A zero or negative remainder leaves both second digits at 0, so a negative input yields
        // all zeros.
        if (rest > 0) {
            int s = (int) rest;
            if (rest < 10) {
                cd.secondTens = 0;
            } else {
                cd.secondTens = s / 10;
                s %= 10;
            }
            cd.secondUnits = s;
        } else {
            cd.secondTens = 0;
            cd.secondUnits = 0;
        }
        return cd;
    }


    /**
     * Builds a Russian phrase of days, hours, minutes and seconds, each number followed by its
     * unit and a comma, ending with the seconds and a full stop. Once days are present, missing
     * hours and minutes are written as 0: 86405 gives 1 day, 0 hours, 0 minutes, 5 seconds. Below
     * one day, hours and minutes appear only when non-zero, so 65 gives 1 minute, 5 seconds;
     * seconds always appear.
     */
    public static String formatDuration(int sec) {
        String res = "";
        if (sec >= 86400) {
            int d = sec / 86400;
            sec = sec % 86400;
            res += d + " дней, ";
            if (sec >= 3600) {
                int h = sec / 3600;
                sec = sec % 3600;
                res += h + " часов, ";
            } else if (!res.isEmpty()) {
                res += "0 часов, ";
            }
            if (sec >= 60) {
                int m = sec / 60;
                sec = sec % 60;
                res += m + " минут, ";
            } else if (!res.isEmpty()) {
                res += "0 минут, ";
            }
            res += sec + " секунд.";
        } else {
            if (sec >= 3600) {
                int h = sec / 3600;
                sec = sec % 3600;
                res += h + " часов, ";
            } else if (!res.isEmpty()) {
                res += "0 часов, ";
            }
            if (sec >= 60) {
                int m = sec / 60;
                sec = sec % 60;
                res += m + " минут, ";
            } else if (!res.isEmpty()) {
                res += "0 минут, ";
            }
            res += sec + " секунд.";
        }
        return res;
    }

    /**
     * Starts AppSoundService; repeated calls go to the same running service rather than creating a
     * second one.
     */
    public static void playMusic(Context context) {
        Log.d("Utils", "playMusic: ");
        Intent intent = new Intent(context, AppSoundService.class);
        context.startService(intent);
    }

    /**
     * Uses 1440 minutes per day and 60 per hour. Remaining minutes, or a zero when nothing else
     * was written, end the string with the minutes unit; otherwise the trailing comma and space
     * are replaced by a full stop. Examples: 125 gives 2 hours, 5 min; 1500 gives 1 day, 1 hour
     * followed by a full stop; 0 gives 0 min.
     */
    public static String formatMinutes(int minutes) {
        String res = "";
        if (minutes >= 1440) {
            int d = minutes / 1440;
            minutes %= 1440;
            res += d + " дней, ";
        }

        if (minutes >= 60) {
            int h = minutes / 60;
            minutes %= 60;
            res += h + " часов, ";
        }

        if (minutes > 0 || res.isEmpty()) {
            res += minutes + " мин.";
        } else {
            res = res.substring(0, res.length() - 2) + ".";
        }
        return res;
    }

    /**
     * Stops the service itself, whereas pauseMusic leaves it running.
     */
    public static void stopMusic(Context context) {
        Intent intent = new Intent(context, AppSoundService.class);
        context.stopService(intent);
    }

    /**
     * A 500 ms one-shot: API 26 and later use VibrationEffect at the default amplitude, older
     * versions the plain duration call. Any failure, such as a missing service or permission, is
     * only logged.
     */
    public static void vibrate() {
        try {
            Vibrator v = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(500);
            }
        } catch (Exception ex) {
            Log.e("Utils", "vibrate: " + ex.getMessage());
        }
    }

    /**
     * Shows the DialogFactory prompt dialog at once for the given string resource.
     */
    public static void showPromptDialog(Context context, @StringRes int message) {
        DialogFactory.createPromptDialog(context, message, 0, true).show();
    }

    /**
     * Shows the DialogFactory notice dialog at once for the given string resource.
     */
    public static void showNoticeDialog(Context context, @StringRes int message) {
        DialogFactory.createNoticeDialog(context, message, 0, true).show();
    }

    /**
     * Silent check with no dialog: false when the service is missing, no network is active, or
     * anything throws. Like isConnectedOrShowError it needs connected, not connecting.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = null;
            if (conMgr != null) {
                activeInfo = conMgr.getActiveNetworkInfo();
            }
            return activeInfo != null && activeInfo.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Uses the platform AlertDialog rather than the support one used elsewhere in this class; the
     * dialog cannot be cancelled and its single button finishes the activity. Failures to show it
     * are printed and ignored.
     */
    public static void showServerPublishingDialog(final Activity activity) {
        try {
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(activity);
            alertDialog.setMessage(R.string.server_publishing);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
            alertDialog.create().show();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Tells a tap from a drag: only a single tap confirms.
     */
    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning true makes GestureDetector.onTouchEvent report the tap on release, which
            // makeDraggable turns into opening chat instead of moving the view.
            return true;
        }
    }

    /**
     * The partner gift sends the device id: it needs one that can be read.
     */
    public static boolean hasDeviceIdAccess(Activity activity) {
        // Null, empty and the fallback marker from getAndroidId all count as unreadable; any of
        // them shows the generic error warning and returns false.
        String id = getAndroidId(activity);
        if (id == null || id.isEmpty() || id.equals("device_id_not_found")) {
            showWarningDialog(activity, R.string.error);
            return false;
        }
        return true;
    }
}
