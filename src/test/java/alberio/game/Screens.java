/*
 * Shared helpers that drive screens under Robolectric as a user would. Every screen opened through
 * launch is recorded in opened, so the next call to device can destroy it. device must therefore
 * come first in each test: it also starts GameServerStub and sets ANDROID_ID. Tests wait for
 * background work only through waitFor, which polls a condition while moving the main looper on.
 * next turns the last started intent into a live activity, and game chains saved credentials, the
 * splash screen and next to reach the Game screen.
 */
package alberio.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import alberio.game.activities.GameActivity;
import alberio.game.activities.SplashActivity;
import alberio.game.app.App;
import alberio.stubs.GameServerStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: drive the app's screens as a person would, against the stand-ins. */
public final class Screens {

    /**
     * This list is static, so it outlives a single test until device destroys its screens and
     * empties it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Screens() {
    }

    /**
     * Closes the screens an earlier test left open (their timers would run on), starts the
     * stand-ins and gives the device an id, as a real device has.
     */
    public static void device(String deviceId) {
        for (ActivityController<?> screen : opened) {
            try {
                screen.destroy();
            } catch (RuntimeException e) {
                // already gone with the earlier test's application
            }
        }
        opened.clear();
        GameServerStub.start();
        // Each test passes its own id. PartnerGiftTest reopens with the same id to see state kept
        // for that device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Runs what is due on the main thread, moving its clock by 50 ms. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles and waits (at most 30 s of the main thread's clock) until the condition holds. */
    public static boolean waitFor(Callable<Boolean> condition) {
        // The deadline is wall time. Each round also sleeps 50 ms and moves the looper 50 ms, so
        // the two clocks advance together.
        long end = System.currentTimeMillis() + 30000;
        try {
            boolean done;
            // The condition is checked before any idling, so a condition that already holds
            // returns without running the looper. After the deadline, the last value is returned.
            while (!(done = condition.call()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                idle();
            }
            return done;
        } catch (Exception e) {
            // Any exception from the condition, including an interrupted sleep, fails the test as
            // an AssertionError.
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        opened.add(screen);
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning it.
        return screen.setup().get();
    }

    /** Waits for the screen the app starts next and opens it. */
    public static Activity next() {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen is handed
        // out once. The array carries the intent out of the lambda.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        if (started[0] == null) throw new AssertionError("no screen was started");
        try {
            // The class comes from the intent's component, so this works only for explicit
            // intents.
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName())
                    .asSubclass(Activity.class);
            return launch(type, started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in with a saved login (the Start path) and opens the Game screen. */
    public static GameActivity game(String login, String password) {
        App.getInstance().saveLogin(login);
        App.getInstance().savePassword(password);
        launch(SplashActivity.class, new Intent());
        return (GameActivity) next();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs work the click posted to the main thread.
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the dialog shown last, or "" when none shows. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        return texts(dialog.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only TextViews that are shown count. Each text ends with a newline, and children are
        // added depth first, so a row with a title and a time gives "title\ntime\n".
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
