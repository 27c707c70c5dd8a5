/*
 * Exercises the chat screen through its ChatBridge JavaScript interface. Posting chat.ready must
 * make the app send the contact JSON and then the user token back to the page. Agent messages play
 * a sound, vibrate and count toward the game's unread badge. A guest is sent client id 0 and a
 * token built from the device id, while a signed-in player is sent the stub's nickname, token and
 * id 1. Helpers read Robolectric shadows and private fields to see sounds, vibration and started
 * activities, and reset them so each check sees only the latest event.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.*;
import android.view.*;
import android.webkit.WebView;

import alberio.game.activities.*;
import alberio.game.app.App;
import alberio.game.utils.chat.ChatWebBridge;
import alberio.stubs.GameServerStub;

import java.lang.reflect.Field;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() {
        device("chat-device");
        // Each test starts signed out, so the login screen's chat button opens the guest chat.
        App.getInstance().logout();
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.betSeconds");
    }

    static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
    }

    /**
     * Takes the next started activity from the application shadow, so each call uses up one
     * recorded start.
     */
    static boolean started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
    }

    static ShadowWebView web(ChatActivity chat) {
        return shadowOf((WebView) chat.findViewById(R.id.webview));
    }

    /** Reports an event as chat.html does; returns the page calls the app made, in order. */
    static List<String> post(ChatActivity chat, String event, String data) {
        ((ChatWebBridge.JsBridge) web(chat).getJavascriptInterface("ChatBridge")).postEvent(event, data);
        // The shadow keeps only the last evaluated script, so the looper runs one task at a time
        // and the script is read after each task. A script already in the list is not added again.
        List<String> sent = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = web(chat).getLastEvaluatedJavascript();
            if (js != null && !sent.contains(js)) sent.add(js);
        }
        return sent;
    }

    /**
     * Parses the argument of a one-argument call. For chat.setUserToken("abc"), the text between
     * the first '(' and the last character is wrapped as ["abc"] and parsed as JSON, giving abc.
     */
    static String arg(String js) throws Exception {
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]").getString(0);
    }

    /** Sounds played and vibration ms since the last call. */
    static String alerts() throws Exception {
        // soundPool is private in App and playedSounds is private in ShadowSoundPool, so both are
        // read by reflection.
        Field pool = App.class.getDeclaredField("soundPool");
        Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
        pool.setAccessible(true);
        played.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(App.getInstance()));
        Vibrator vibrator = (Vibrator) App.getInstance().getSystemService("vibrator");
        String out = ((List<?>) played.get(sounds)).size() + " " + shadowOf(vibrator).getMilliseconds();
        // Clearing the played list and resetting the vibrator shadow is what makes the next call
        // report only new alerts.
        sounds.clearPlayed();
        ShadowVibrator.reset();
        return out;
    }

    @Test
    public void guestTapOnChatButtonOpensChatWithDeviceToken() throws Exception {
        View fab = launch(LoginActivity.class, null).findViewById(R.id.fab_chat);
        touch(fab, MotionEvent.ACTION_DOWN, 10);
        touch(fab, MotionEvent.ACTION_UP, 10);
        ChatActivity chat = (ChatActivity) next();
        List<String> sent = post(chat, "chat.ready", "");
        assertEquals(0, new JSONObject(arg(sent.get(0))).getLong("client_id"));
        assertEquals("chat.setUserToken(\"No_Auth_chat-device\")", sent.get(1));
        // Discards alerts raised before the message under test.
        alerts();
        post(chat, "agent.message", "\"hi\"");
        // One sound and a 500 ms vibration for the agent message, while the guest's unread count
        // stays 0.
        assertEquals("1 500", alerts());
        assertEquals(0, App.currentUser.getChatCount());
        // An empty URL in url.click starts no activity.
        post(chat, "url.click", "\"\"");
        assertFalse(started());
    }

    @Test
    public void dragOrNoNetworkOpensNoChat() {
        LoginActivity login = launch(LoginActivity.class, null);
        View fab = login.findViewById(R.id.fab_chat);
        touch(fab, MotionEvent.ACTION_DOWN, 10);
        // Moving from x 10 to x 300 between down and up makes a drag rather than a tap, so no chat
        // opens.
        touch(fab, MotionEvent.ACTION_MOVE, 300);
        touch(fab, MotionEvent.ACTION_UP, 300);
        assertFalse(started());
        shadowOf((ConnectivityManager) login.getSystemService("connectivity")).setActiveNetworkInfo(null);
        touch(fab, MotionEvent.ACTION_DOWN, 300);
        touch(fab, MotionEvent.ACTION_UP, 300);
        // With no active network the tap shows the error dialog instead of the chat.
        assertEquals(login.getString(R.string.error) + "\n" + login.getString(R.string.not_inet) + "\nOK\n", dialog());
        assertFalse(started());
    }

    @Test
    public void signedInChatCountsUnreadOnTheGameBadge() throws Exception {
        System.setProperty("stub.betSeconds", "300");
        GameServerStub.newRound(); // a long bet time: no drawn balls rolling
        GameActivity game = game("player", "secret1");
        click(game, R.id.chat_btn);
        ChatActivity chat = (ChatActivity) next();
        List<String> sent = post(chat, "chat.ready", "");
        GameServerStub.User player = GameServerStub.findUser("player");
        JSONObject contact = new JSONObject(arg(sent.get(0)));
        assertEquals(player.nickname, contact.getString("client_name"));
        assertEquals(1, contact.getLong("client_id"));
        assertEquals("chat.setUserToken(" + JSONObject.quote(player.token) + ")", sent.get(1));
        alerts();
        post(chat, "agent.message", "\"hi\"");
        assertEquals("1 500", alerts());
        // After setMusicEnabled(true) the same message gives no sound and no vibration, yet it
        // still counts toward the badge.
        App.getInstance().setMusicEnabled(true);
        post(chat, "agent.message", "\"hi\"");
        assertEquals("0 0", alerts());
        View badge = game.findViewById(R.id.tv_chat_count);
        // Two agent messages give a badge of 2, and opening the chat again hides it.
        assertEquals("2", text(game, R.id.tv_chat_count));
        assertTrue(badge.isShown());
        click(game, R.id.chat_btn);
        next();
        assertFalse(badge.isShown());
    }
}
