/*
 * Checks top-up: the Game screen's payment button opens a choice screen, which leads to the
 * payment screen. choice signs in and opens the choice screen. payment goes on to PaymentActivity
 * and waits for the user's name, so that profile fields are filled before tests read them. The
 * tests check the signed pay URL built for a valid amount, the refusal of bad amounts, the ad
 * option hidden by stub.exitAd, and the payment history. setUp starts a new round, and the
 * properties are cleared after each test.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import alberio.game.activities.BrowserActivity;
import alberio.game.activities.PaymentActivity;
import alberio.game.activities.PaymentsHistoryActivity;
import alberio.game.utils.GameUtils;
import alberio.stubs.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    @Before
    public void setUp() {
        device("topup-device");
        GameServerStub.newRound();
        System.setProperty("stub.betSeconds", "600");
    }


    @After
    public void tearDown() {
        System.clearProperty("stub.betSeconds");
        System.clearProperty("stub.exitAd");
    }

    private Activity choice() {
        click(game("player", "secret1"), R.id.payment_btn);
        return next();
    }

    private PaymentActivity payment() {
        Activity choice = choice();
        click(choice, R.id.btn_select_payment);
        PaymentActivity pay = (PaymentActivity) next();
        // The result is not checked, so a name that never loads only fails later, on the field
        // assertions.
        waitFor(() -> text(pay, R.id.tv_name).equals("Player"));
        return pay;
    }

    @Test
    public void goodAmountOpensSignedPayUrl() {
        GameServerStub.setBalance("player", 1000);
        PaymentActivity pay = payment();
        assertEquals("1000", text(pay, R.id.tv_pay_balans));
        assertEquals("1 Coins = 0.01 USD", text(pay, R.id.curr_tv));
        type(pay, R.id.edt_summa, "25");
        click(pay, R.id.btn_payment);
        Activity browser = next();
        assertTrue(browser instanceof BrowserActivity);
        Uri url = Uri.parse(browser.getIntent().getStringExtra("url"));
        // The query is stripped to compare the base, and each parameter is checked on its own
        // below.
        assertEquals("http://play-server.example/pay", url.buildUpon().clearQuery().build().toString());
        assertEquals("4242", url.getQueryParameter("m"));
        assertEquals("25.0", url.getQueryParameter("oa"));
        String time = url.getQueryParameter("o");
        // "o" is a millisecond time stamp, and it must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(time)) < 60000);
        // "s" is the md5 of m, oa, a secret and o joined by colons. An amount typed as 25 appears
        // as "25.0" both in oa and inside the hash.
        assertEquals(GameUtils.md5("4242:25.0:stub-secret:" + time), url.getQueryParameter("s"));
        assertEquals(GameServerStub.findUser("player").token, url.getQueryParameter("us_t"));
    }

    @Test
    public void badAmountsWarnAndAdOptionFollowsSettings() {
        System.setProperty("stub.exitAd", "false");
        Activity choice = choice();
        assertEquals(View.GONE, choice.findViewById(R.id.btn_select_ad).getVisibility());
        click(choice, R.id.btn_select_payment);
        PaymentActivity pay = (PaymentActivity) next();
        // An empty amount, a leading point and zero must each show error_amount. Each dialog is
        // dismissed so that the next round's dialog() sees only a fresh one.
        for (String amount : new String[]{"", ".5", "0"}) {
            type(pay, R.id.edt_summa, amount);
            click(pay, R.id.btn_payment);
            assertTrue(amount, dialog().contains(pay.getString(R.string.error_amount)));
            ShadowDialog.getLatestDialog().dismiss();
        }
        idle();
        // No screen started after all three shows that no bad amount reached the browser.
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void menuListsPaymentHistoryWithStatus() {
        // Rows are expected newest first. The 20 added with status 0 shows in process in yellow.
        // The 30 with status 2 shows canceled in red, and the 40 with status 1 shows success in
        // green.
        GameServerStub.addPayment("player", 40, 1);
        GameServerStub.addPayment("player", 30, 2);
        GameServerStub.addPayment("player", 20, 0);
        PaymentActivity pay = payment();
        // Idling lets the options menu be built before its item is triggered.
        idle();
        shadowOf(pay).getOptionsMenu().performIdentifierAction(R.id.payment_history, 0);
        Activity history = next();
        assertTrue(history instanceof PaymentsHistoryActivity);
        RecyclerView list = history.findViewById(R.id.pay_history_recycler);
        // The result is not checked, so fewer than three rows fails in the loop below on a null
        // row.
        waitFor(() -> list.getChildCount() >= 3);
        String[] status = {pay.getString(R.string.in_process), pay.getString(R.string.canceled), pay.getString(R.string.success)};
        int[] colour = {Color.YELLOW, Color.RED, Color.GREEN};
        String[] amount = {"20 USD", "30 USD", "40 USD"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            TextView s = row.findViewById(R.id.tv_his_status);
            assertEquals(status[i], s.getText().toString());
            assertEquals(colour[i], s.getCurrentTextColor());
            assertEquals(amount[i], ((TextView) row.findViewById(R.id.tv_his_amount)).getText().toString());
        }
    }
}
