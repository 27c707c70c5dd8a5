/*
 * Checks sign-up. signUp opens the registration screen from the login screen, and register fills
 * the four fields in FIELDS order, ticks the terms box and taps register. One test registers a new
 * user, then shows that the same device reports the account it already has. Another shows the
 * terms box enabling the button and the field checks firing one at a time. The last follows the
 * terms page as it is fetched into policyPath, shown and later read from that file.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static alberio.game.StartTest.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import alberio.game.activities.BrowserActivity;
import alberio.game.activities.LoginActivity;
import alberio.game.activities.RegistrActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * values[i] goes into FIELDS[i], so register needs at least four values or it throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] FIELDS = {R.id.input_name, R.id.input_login, R.id.input_password,
            R.id.input_reEnterPassword};

    private static RegistrActivity signUp() {
        click(launch(LoginActivity.class, new Intent()), R.id.link_signup);
        return (RegistrActivity) next();
    }

    private static void register(RegistrActivity screen, String... values) {
        for (int i = 0; i < FIELDS.length; i++) type(screen, FIELDS[i], values[i]);
        ((CheckBox) screen.findViewById(R.id.check_privacy)).setChecked(true);
        click(screen, R.id.btn_registr);
    }

    @Test
    public void newUserIsRegisteredThenTheDeviceShowsItsAccount() {
        device("reg-device-new");
        register(signUp(), "Tester", "t7user", "pass12", "pass12");
        assertTrue(waitFor(() -> dialog().contains(str(R.string.reg_succes))));
        LoginActivity login = (LoginActivity) next();
        assertEquals("t7user", text(login, R.id.login_edt));
        click(login, R.id.link_signup);
        // A second sign-up on the same device is expected to show a dialog holding the first
        // account's login and password.
        register((RegistrActivity) next(), "Other", "t7other", "pass34", "pass34");
        assertTrue(waitFor(() -> dialog().contains("t7user") && dialog().contains("pass12")));
    }

    @Test
    public void termsBoxEnablesTheButtonAndChecksRunInOrder() {
        device("reg-device-checks");
        RegistrActivity screen = signUp();
        CheckBox terms = screen.findViewById(R.id.check_privacy);
        assertFalse(screen.findViewById(R.id.btn_registr).isEnabled());
        terms.setChecked(true);
        assertTrue(screen.findViewById(R.id.btn_registr).isEnabled());
        terms.setChecked(false);
        assertFalse(screen.findViewById(R.id.btn_registr).isEnabled());
        // Each step fills in one more value correctly, so the error moves to the next check.
        // field[s] is the FIELDS index that must carry message[s], and every other field must have
        // no error. For example, step 3 ("1abc") expects wrong_login on the login field (index 1)
        // and nothing on the others.
        String[][] steps = {{"", "", "", ""}, {"Tester", "", "", ""}, {"Tester", "ab", "", ""},
                {"Tester", "1abc", "", ""}, {"Tester", "player", "", ""}, {"Tester", "player", "abcd", ""},
                {"Tester", "player", "abcde", "abcdf"}};
        int[] field = {0, 1, 1, 1, 2, 2, 3};
        int[] message = {R.string.enter_name, R.string.enter_login, R.string.min_login, R.string.wrong_login,
                R.string.enter_pass, R.string.min_pass, R.string.not_match};
        for (int s = 0; s < steps.length; s++) {
            register(screen, steps[s]);
            for (int f = 0; f < FIELDS.length; f++) {
                CharSequence error = ((TextView) screen.findViewById(FIELDS[f])).getError();
                assertEquals(f == field[s] ? str(message[s]) : null, error == null ? null : error.toString());
            }
            // No dialog after a failed check shows that no request is sent before all fields pass.
            assertEquals("", dialog());
        }
        // All values are valid here, but this login is taken, so the server's answer is
        // login_not_av.
        register(screen, "Tester", "player", "abcde", "abcde");
        assertTrue(waitFor(() -> dialog().contains(str(R.string.login_not_av))));
    }

    @Test
    public void termsAreFetchedCachedShownAndReadFromTheFile() throws Exception {
        device("reg-device-terms");
        RegistrActivity screen = signUp();
        File file = new File(screen.policyPath);
        // The screen fetches the terms in the background when it opens. Waiting for the closing
        // tag means the file is complete before it is deleted.
        assertTrue(waitFor(() -> read(file).endsWith("</html>")));
        // With the file gone, the link must fetch the terms again, and the text it shows is then
        // saved to the same path.
        assertTrue(file.delete());
        click(screen, R.id.tv_terms_link);
        String terms = shown();
        assertTrue(terms.contains("Terms of use"));
        assertTrue(waitFor(() -> read(file).equals(terms)));
        // Replacing the file's content proves that a later tap reads the file instead of fetching
        // again.
        Files.write(file.toPath(), "<p>cached</p>".getBytes());
        click(screen, R.id.tv_terms_link);
        assertEquals("<p>cached</p>", shown());
    }

    /**
     * Opens the next screen, checks that it is the browser titled with the terms string, and
     * returns the HTML last loaded into its WebView.
     */
    private static String shown() {
        BrowserActivity browser = (BrowserActivity) next();
        assertEquals(str(R.string.terms), browser.getTitle().toString());
        WebView web = browser.findViewById(R.id.web_browser);
        return shadowOf(web).getLastLoadData().data;
    }

    /**
     * A missing file gives "" rather than an exception, so waitFor keeps polling until the file
     * appears.
     */
    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
