/*
 * Covers the ad reward flow reached from the game's payment button, checked against
 * GameServerStub. A player below the balance limit taps the ad and gains 5 Coins, both in the app
 * session and in the stub. The player then waits 30 minutes until the stub's adNext is cleared and
 * the refresh menu item enables the button again. A player at the limit gets only the rules text,
 * with no ad dialog and no refresh item. tearDown puts the player's balance back to 1000 so later
 * tests start from the same stub state.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import alberio.game.activities.AdActivity;
import alberio.game.app.App;
import alberio.game.utils.GameUtils;
import alberio.stubs.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdRewardTest {

    @Before
    public void setUp() {
        device("ad-device");
        GameServerStub.newRound();
        System.setProperty("stub.betSeconds", "600");
    }


    @After
    public void tearDown() {
        System.clearProperty("stub.betSeconds");
        GameServerStub.setBalance("player", 1000);
    }

    /**
     * Sets the stub balance before signing in, so the game and ad screens load with it. The choice
     * screen must offer the ad option for the flow to go on.
     */
    private AdActivity adScreen(double balance) {
        GameServerStub.setBalance("player", balance);
        click(game("player", "secret1"), R.id.payment_btn);
        Activity choice = next();
        assertEquals(View.VISIBLE, choice.findViewById(R.id.btn_select_ad).getVisibility());
        click(choice, R.id.btn_select_ad);
        return (AdActivity) next();
    }

    @Test
    public void adClickGivesRewardThenWait() {
        // 20 is below the 50 C limit, so the ad is offered and one reward gives 20 + 5 = 25.
        AdActivity ad = adScreen(20);
        assertTrue(waitFor(() -> text(ad, R.id.show_ad_btn).equals(ad.getString(R.string.show))));
        assertEquals("Нажмите на рекламу и получите 5 Coins", text(ad, R.id.tv_ad_top));
        click(ad, R.id.show_ad_btn);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> text(ad, R.id.tv_ad_bottom).equals("Вы получили 5 Coins")));
        assertEquals(25, App.currentUser.session.getBalance(), 0);
        assertEquals(25, GameServerStub.findUser("player").balance, 0);
        // The result of this wait is not asserted, so if the text never appears the next
        // assertEquals reports the actual text.
        waitFor(() -> text(ad, R.id.tv_ad_top).startsWith("Следующие"));
        assertEquals("Следующие бесплатные Coins будут доступны через 30 минут, 0 секунд.", text(ad, R.id.tv_ad_top));
        assertFalse(ad.showAdButton.isEnabled());
        assertNotNull(shadowOf(ad).getOptionsMenu().findItem(R.id.refresh));
        // Zeroing adNext ends the wait on the stub side. The refresh item reloads that state, and
        // a second reward brings the balance to 25 + 5 = 30.
        GameServerStub.findUser("player").adNext = 0;
        shadowOf(ad).clickMenuItem(R.id.refresh);
        assertTrue(waitFor(() -> ad.showAdButton.isEnabled() && text(ad, R.id.show_ad_btn).equals(ad.getString(R.string.show))));
        click(ad, R.id.show_ad_btn);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> GameServerStub.findUser("player").balance == 30));
    }

    @Test
    public void zeroMinutesFormat() {
        assertEquals("0 мин.", GameUtils.formatMinutes(0));
    }

    @Test
    public void balanceAtLimitShowsNoAd() {
        // A balance of exactly 50 is not below the limit, so tapping the button must leave the
        // latest dialog unchanged.
        AdActivity ad = adScreen(50);
        Dialog before = ShadowDialog.getLatestDialog();
        assertEquals("Бесплатные Coins выдаются, если на балансе меньше 50 C. Интервал: 30 мин.", text(ad, R.id.tv_ad_top));
        click(ad, R.id.show_ad_btn);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(ad).getOptionsMenu().findItem(R.id.refresh));
    }
}
