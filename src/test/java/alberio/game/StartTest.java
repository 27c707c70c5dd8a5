/*
 * Checks where the splash screen leads. A fresh install opens login, and a saved login that the
 * server accepts reaches the Game screen. A refused login clears the credentials and opens login
 * with a warning. The maintenance flag or a newer version stops at a dialog and starts no screen.
 * The stub.maintenance and stub.appVersion properties switch the server's answers and are cleared
 * after each test. started and str are also used by other test classes.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import alberio.game.activities.GameActivity;
import alberio.game.activities.LoginActivity;
import alberio.game.activities.SplashActivity;
import alberio.game.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        device("start-device");
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.maintenance");
        System.clearProperty("stub.appVersion");
    }

    @Test
    public void freshInstallStartsOnTheLoginScreen() {
        // The launcher intent is read from the package manager, so the test checks which screen
        // the app actually declares as its entry point.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("alberio.game");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        launch(SplashActivity.class, launcher);
        Activity next = next();
        assertTrue(next instanceof LoginActivity);
    }

    @Test
    public void savedLoginSignsInToTheGameScreen() {
        splash("player", "secret1");
        assertEquals(GameActivity.class.getName(), started());
        assertEquals(1, App.currentUser.session.getUserId());
        assertEquals("player", App.getInstance().getLogin());
    }

    @Test
    public void refusedLoginLogsOutWarnsAndOpensLogin() {
        splash("player", "wrong1");
        // The dialog is checked after the login screen opens, because dialog() only sees a dialog
        // that is still showing.
        assertTrue(next() instanceof LoginActivity);
        assertTrue(dialog().contains(str(R.string.error_auth)));
        assertNull(App.getInstance().getLogin());
        assertNull(App.getInstance().getPassword());
    }

    @Test
    public void maintenancePageShowsServerPublishing() {
        System.setProperty("stub.maintenance", "true");
        splash("player", "secret1");
        assertTrue(waitFor(() -> dialog().contains(str(R.string.server_publishing))));
        // Null here means no screen was started by the time the dialog appeared.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() {
        System.setProperty("stub.appVersion", "22");
        splash("player", "secret1");
        assertTrue(waitFor(() -> dialog().contains(str(R.string.update_avialable))));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void splash(String login, String password) {
        App.getInstance().saveLogin(login);
        App.getInstance().savePassword(password);
        launch(SplashActivity.class, new Intent());
    }

    /** Waits for the screen the app starts next and names it, without opening it. */
    static String started() {
        // Unlike Screens.next, this method only names the screen and does not open it. It still
        // removes the intent, so a later next() won't see it, and it returns null when nothing
        // starts within waitFor's limit.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0] == null ? null : next[0].getComponent().getClassName();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
