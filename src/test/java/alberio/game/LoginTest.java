/*
 * Tests sign-in on LoginActivity. Valid credentials are stored in App and lead to the intro pages,
 * or straight to the game when the stub has none. Empty fields give field errors and no dialog. A
 * wrong password shows a warning. An authorization result missing a user field ends the sign-in
 * with nothing saved and no screen started.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import alberio.game.activities.GameActivity;
import alberio.game.activities.LoginActivity;
import alberio.game.activities.PreviewActivity;
import alberio.game.app.App;
import alberio.game.app.JsonBodies;

import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        device("login-device");
    }

    /** Signs in on a new Login screen. */
    static LoginActivity signIn(String login, String password) {
        // Each call launches a fresh screen, so text typed in earlier calls does not carry over.
        LoginActivity screen = launch(LoginActivity.class, new Intent());
        type(screen, R.id.login_edt, login);
        type(screen, R.id.password_edt, password);
        click(screen, R.id.btn_login);
        return screen;
    }

    static String error(Activity screen, int id) {
        // String.valueOf turns a missing error into "null", which is how a cleared error is
        // checked.
        return String.valueOf(((TextView) screen.findViewById(id)).getError());
    }

    @Test
    public void goodCredentialsOpenTheIntroPagesAndAreSaved() {
        // The login is typed with spaces and a capital letter, yet the saved login must be
        // "player".
        signIn(" Player ", "secret1");
        Activity next = next();
        assertTrue(next instanceof PreviewActivity);
        String img = "http://play-server.example/images/preview";
        // The PreviewActivity intent must carry the three preview image URLs, numbered 1 to 3,
        // under "urls".
        assertEquals(Arrays.asList(img + "1.png", img + "2.png", img + "3.png"),
                next.getIntent().getStringArrayListExtra("urls"));
        assertEquals("player", App.getInstance().getLogin());
        assertEquals("secret1", App.getInstance().getPassword());
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        LoginActivity screen = signIn("", "");
        assertEquals(StartTest.str(R.string.enter_login), error(screen, R.id.login_edt));
        type(screen, R.id.login_edt, "player");
        click(screen, R.id.btn_login);
        assertEquals("null", error(screen, R.id.login_edt));
        assertEquals(StartTest.str(R.string.enter_pass), error(screen, R.id.password_edt));
        // Empty fields bring up no dialog.
        assertEquals("", dialog());
    }

    @Test
    public void wrongPasswordShowsTheWarning() {
        signIn("player", "wrong1");
        assertTrue(waitFor(() -> dialog().contains(StartTest.str(R.string.log_incorrect))));
    }

    @Test
    public void withoutIntroPagesTheGameOpens() {
        // The property is cleared in finally so a failing assertion does not leave later tests
        // without intro pages.
        System.setProperty("stub.previews", "false");
        try {
            signIn("player", "secret1");
            assertTrue(next() instanceof GameActivity);
        } finally {
            System.clearProperty("stub.previews");
        }
    }

    @Test
    public void userInfoLackingAFieldFailsTheSignIn() throws Exception {
        // Fetches an authorization response for the player over OkHttp. balans is then removed
        // from userInfo before the result is passed to authenticate.
        String body = new OkHttpClient().newCall(new Request.Builder().url("http://server.example/api/user/Authorization")
                .post(RequestBody.create(MediaType.parse("application/json"), JsonBodies.loginJson("player", "secret1")))
                .build()).execute().body().string();
        JSONObject result = new JSONObject(body).getJSONObject("result");
        result.getJSONObject("userInfo").remove("balans");
        LoginActivity screen = launch(LoginActivity.class, new Intent());
        App.getInstance().authenticate(screen, result, true);
        // The failure finishes the login screen, leaves no saved login and starts no activity.
        assertTrue(waitFor(screen::isFinishing));
        assertNull(App.getInstance().getLogin());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
