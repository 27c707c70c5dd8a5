/*
 * Covers the game screen's own controls: the music toggle and its sound service, exit with
 * confirmation, the double back press, and retry from the offline dialog. It also checks which
 * buttons open which screens and where a stub ad dialog appears. open() pauses the Choreographer,
 * signs in on a fixed device and waits for the progress view to hide. The tests then read started
 * activities and services, the latest dialog and toast, and the SoundPool shadow. tearDown clears
 * the ads property and destroys the game screen if it is still alive, so a live screen does not
 * carry into the next test.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static android.content.DialogInterface.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import alberio.game.activities.*;
import alberio.game.app.App;
import alberio.game.app.AppSoundService;
import alberio.stubs.GameServerStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameControlsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GameActivity game;

    @After
    public void tearDown() {
        System.clearProperty("stub.ads");
        // Skipped when the test has already destroyed the screen, as musicTurnsOffAndOn does.
        if (game != null && !game.isDestroyed()) getInstrumentation().callActivityOnDestroy(game);
    }

    private void open() {
        ShadowChoreographer.setPaused(true);
        device("controls-device");
        game = game("player", "secret1");
        assertTrue(waitFor(() -> !game.findViewById(R.id.main_progress).isShown()));
    }

    /**
     * Unread news count taken from the badge, or 0 while the badge is hidden; a shown badge must
     * hold a number.
     */
    private int news() {
        TextView badge = (TextView) game.findViewById(R.id.tv_news_count);
        return badge.isShown() ? Integer.parseInt(badge.getText().toString()) : 0;
    }

    private String started() {
        // Uses up the next started activity and returns its class name. If nothing was started,
        // getComponent is called on null and the test fails.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private int icon() {
        // Identifies the music icon by the drawable resource it was created from.
        return shadowOf(((ImageView) game.findViewById(R.id.music_btn)).getDrawable()).getCreatedFromResId();
    }

    private int sounds() throws Exception {
        // Counts the sounds played by App's private SoundPool so far. Unlike ChatTest.alerts, it
        // does not clear the list, so the count adds up across clicks.
        Field pool = App.class.getDeclaredField("soundPool"), played = ShadowSoundPool.class.getDeclaredField("playedSounds");
        pool.setAccessible(true);
        played.setAccessible(true);
        return ((List<?>) played.get(shadowOf((SoundPool) pool.get(App.getInstance())))).size();
    }

    @Test
    public void musicTurnsOffAndOn() throws Exception {
        // Registers media info for the background music resource so the shadow player can prepare
        // it: 1000 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://alberio.game/" + R.raw.bg_music),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        open();
        String service = AppSoundService.class.getName();
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        // Robolectric only records a started service and does not run it, so the service is built
        // and started here to create its player.
        Robolectric.buildService(AppSoundService.class).create().startCommand(0, 1);
        ShadowMediaPlayer player = shadowOf(AppSoundService.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(R.drawable.ic_voice, icon());
        // The first click plays one sound, pauses the player and switches the icon to ic_mute, and
        // isMusicEnabled() then reads true. The second click plays no further sound, restores
        // ic_voice and starts the service again.
        click(game, R.id.music_btn);
        assertEquals(1, sounds());
        assertTrue(App.getInstance().isMusicEnabled());
        assertEquals(R.drawable.ic_mute, icon());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        click(game, R.id.music_btn);
        assertEquals(1, sounds());
        assertEquals(R.drawable.ic_voice, icon());
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Destroying the game screen stops the sound service.
        getInstrumentation().callActivityOnDestroy(game);
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void exitLogsOutToTheLoginScreen() {
        open();
        click(game, R.id.btn_exit);
        assertTrue(dialog().contains("Выйти из аккаунта?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), started());
        assertNull(App.getInstance().getLogin());
        assertTrue(game.isFinishing());
    }

    @Test
    public void exitWorksBeforeTheRoundHasLoaded() {
        open();
        // A second game screen launched with no network shows the offline dialog before any round
        // has loaded, and exit must still work from there.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        game = launch(GameActivity.class, new Intent());
        assertTrue(dialog().contains("Нет соединения с интернетом"));
        click(game, R.id.btn_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        open();
        // The first press only shows the toast. Once 2 s have passed, the next press starts over,
        // and a press right after that one finishes the screen.
        game.onBackPressed();
        assertEquals("Нажмите ещё раз для выхода", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        game.onBackPressed();
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.isFinishing());
        // Lets the 2 s window run out before tearDown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void offlineDialogRetriesWithTheNetworkBack() {
        open();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertTrue(dialog().contains("Нет соединения с интернетом"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        // Retrying while still offline brings the dialog back.
        idle();
        assertTrue(waitFor(() -> dialog().contains("Нет соединения с интернетом")));
        int unread = news();
        // News added while offline must reach the badge once a retry succeeds, giving unread + 1.
        GameServerStub.addNews("Offline news", "Sent while the player was offline.");
        shadowOf(cm).setActiveNetworkInfo(network);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", dialog());
        assertTrue(waitFor(() -> news() == unread + 1));
    }

    @Test
    public void buttonsOpenTheirScreensAndAdsShowWhereAsked() {
        System.setProperty("stub.ads", "true");
        open();
        int[] buttons = {R.id.news_btn, R.id.chat_btn, R.id.payment_btn, R.id.acsia_btn, R.id.transfer_btn};
        Class<?>[] screens = {NewsActivity.class, ChatActivity.class, SelectPaymentActivity.class,
                AksiyaActivity.class, TransferActivity.class};
        // i = -1 checks the screen right after open(), before any click. The ad dialog is expected
        // there and after the 4th and 5th buttons (i = 3 and 4), but not after news, chat or
        // payment (i = 0 to 2).
        for (int i = -1; i < buttons.length; i++) {
            if (i >= 0) {
                click(game, buttons[i]);
                assertEquals(screens[i].getName(), started());
            }
            assertEquals(i < 0 || i > 2, dialog().contains("Реклама (заглушка)"));
            // Dismissing the dialog keeps the next check from seeing the previous ad.
            if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
