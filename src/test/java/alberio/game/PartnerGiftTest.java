/*
 * Checks the partner gift on the Game screen. A user taps the gift button, types a partner ID into
 * a dialog, and the test reads the answer dialog and whether the button still shows. open signs in
 * on a given device id, and give drives the dialog and waits for the expected answer. tearDown
 * clears partnerId in GameServerStub, so each test starts with a user who has no partner. The
 * second test first posts a bonus event for user 1004 from another phone, so that ID counts as
 * already used.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import alberio.game.activities.GameActivity;
import alberio.stubs.GameServerStub;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PartnerGiftTest {

    private GameActivity game;

    @After
    public void tearDown() {
        // This reset matters because the first test stores 1002 here, and the second test asserts
        // that the field is still null.
        GameServerStub.findUser("player").partnerId = null;
        if (game != null) getInstrumentation().callActivityOnDestroy(game);
    }

    private void open(String deviceId) {
        ShadowChoreographer.setPaused(true);
        device(deviceId);
        game = game("player", "secret1");
    }

    private boolean giftShown() {
        return game.findViewById(R.id.richy_btn).isShown();
    }

    /**
     * Searches the view tree depth first and returns the first EditText found. It returns null
     * when there is none, and give would then fail with a NullPointerException.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private void give(String id, String answer) {
        click(game, R.id.richy_btn);
        assertTrue(dialog().contains("Введите ID партнёра"));
        // The dialog text is checked first, so the dialog cast here is the one the gift button
        // opened.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        field(d.getWindow().getDecorView()).setText(id);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected answer doubles as the failure message, so a timeout names the dialog text
        // that never appeared.
        assertTrue(answer, waitFor(() -> dialog().contains(answer)));
    }

    @Test
    public void aKnownPartnerIdGetsTheGift() {
        open("gift-device-1");
        assertTrue(giftShown());
        give("1002", "Подарок получен!");
        assertFalse(giftShown());
        assertTrue(waitFor(() -> "1002".equals(GameServerStub.findUser("player").partnerId)));
        // The screen is destroyed and reopened with the same device id, so the check below shows
        // that the hidden button survives a fresh start.
        getInstrumentation().callActivityOnDestroy(game);
        open("gift-device-1");
        assertFalse(giftShown());
    }

    @Test
    public void wrongOrUsedIdsGetNoGift() throws Exception {
        HttpURLConnection other = (HttpURLConnection) new URL("https://partner.example/events/bonus").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("user_id=1004&phone_id=another-phone".getBytes());
        // The first byte of the reply must be '1'. Reading it also makes the request finish before
        // the screen opens.
        assertEquals('1', other.getInputStream().read());
        open("gift-device-2");
        // An empty ID and an unknown ID both keep the button. An ID that was already used hides
        // the button but stores no partner.
        give("", "Неверный ID");
        assertTrue(giftShown());
        give("1999", "Неверный ID");
        assertTrue(giftShown());
        give("1004", "Вы уже получили подарок");
        assertFalse(giftShown());
        assertNull(GameServerStub.findUser("player").partnerId);
    }
}
