/*
 * Checks transfers from the Game screen. transfer(balance) sets the balance in GameServerStub,
 * signs in and opens the transfer screen. pick taps a method in the grid (Card at index 0, Phone
 * at index 1). send fills the number and amount, taps pay and returns the first field error, or ""
 * when none is set. The tests cover a good phone transfer with its balance and history, amounts
 * refused locally or by the server, and empty fields or an active bet blocking a transfer.
 * tearDown puts the balance back to 1000.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import alberio.game.activities.GameActivity;
import alberio.game.activities.TransferActivity;
import alberio.game.activities.TransfersHistoryActivity;
import alberio.stubs.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Before
    public void setUp() {
        device("transfer-device");
        GameServerStub.newRound();
        System.setProperty("stub.betSeconds", "600");
    }

    /**
     * This is set by transfer(double) or by the test itself, and transfer() needs it set first.
     */
    private GameActivity game;

    @After
    public void tearDown() {
        System.clearProperty("stub.betSeconds");
        GameServerStub.setBalance("player", 1000);
    }

    private TransferActivity transfer() {
        click(game, R.id.transfer_btn);
        TransferActivity t = (TransferActivity) next();
        // Idling after the screen opens lets the method grid fill before pick reads its children.
        idle();
        return t;
    }

    private TransferActivity transfer(double balance) {
        GameServerStub.setBalance("player", balance);
        game = game("player", "secret1");
        return transfer();
    }

    private static void pick(TransferActivity t, int index) {
        ((RecyclerView) t.findViewById(R.id.transfer_rv)).getChildAt(index).performClick();
        idle();
    }

    private static String send(TransferActivity t, String number, String amount) {
        ((EditText) t.findViewById(R.id.transfer_number)).setError(null);
        type(t, R.id.transfer_number, number);
        type(t, R.id.transfer_summa, amount);
        click(t, R.id.transfer_pay);
        CharSequence n = ((EditText) t.findViewById(R.id.transfer_number)).getError();
        CharSequence a = ((EditText) t.findViewById(R.id.transfer_summa)).getError();
        // A number error wins over an amount error when both are set.
        return n != null ? n.toString() : a != null ? a.toString() : "";
    }

    @Test
    public void goodTransferRefreshesBalanceAndHistory() {
        TransferActivity t = transfer(1000);
        RecyclerView grid = t.findViewById(R.id.transfer_rv);
        assertEquals("Card\nPhone\n", texts(grid));
        pick(t, 1);
        assertEquals(View.VISIBLE, t.findViewById(R.id.transfer_edts).getVisibility());
        assertEquals("Минимум для Phone: 10 USD", text(t, R.id.tv_min));
        assertEquals("Максимум для Phone: 1000 USD", text(t, R.id.tv_max));
        // Phone prefills its prefix and keeps it: typing "+99555" gives "+992555", and sending
        // "555123" below gives "+992555123".
        assertEquals("+992", text(t, R.id.transfer_number));
        type(t, R.id.transfer_number, "+99555");
        assertEquals("+992555", text(t, R.id.transfer_number));
        assertEquals("", send(t, "555123", "20"));
        assertEquals("+992555123", text(t, R.id.transfer_number));
        assertTrue(waitFor(() -> dialog().contains(t.getString(R.string.success_transfer))));
        // The balance shown drops by the amount sent, from 1000 to 980, after the server accepts
        // the transfer.
        assertTrue(waitFor(() -> text(t, R.id.tv_trans_balans).equals("980 Coins")));
        assertEquals(980, GameServerStub.findUser("player").balance, 0);
        // Switching to Card and back to Phone keeps the number entered before.
        pick(t, 0);
        pick(t, 1);
        assertEquals("+992555123", text(t, R.id.transfer_number));
        shadowOf(t).getOptionsMenu().performIdentifierAction(R.id.transfer_history, 0);
        TransfersHistoryActivity h = (TransfersHistoryActivity) next();
        ViewGroup list = h.findViewById(R.id.trans_history_recycler);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        assertTrue(texts(list.getChildAt(0)).contains("Phone +992555123"));
        assertTrue(texts(list.getChildAt(0)).contains("20 Coins"));
    }

    @Test
    public void badAmountsAreRefusedBeforeOrByTheServer() {
        TransferActivity t = transfer(2000);
        Dialog before = ShadowDialog.getLatestDialog();
        pick(t, 1);
        String wrong = t.getString(R.string.wrong_amount);
        // Against Phone's limits of 10 to 1000, 7 is too low, 1001 is too high and "." is not a
        // number. Card refuses 1950 even though the balance is 2000.
        assertEquals(wrong, send(t, "1", "7"));
        assertEquals(wrong, send(t, "1", "1001"));
        assertEquals(wrong, send(t, "1", "."));
        pick(t, 0);
        assertEquals(wrong, send(t, "4111", "1950"));
        idle();
        // The unchanged balance and the same latest dialog show that none of these requests was
        // sent.
        assertEquals(2000, GameServerStub.findUser("player").balance, 0);
        assertSame(before, ShadowDialog.getLatestDialog());
        // With the balance lowered on the server, the amount 20 passes the local checks. The
        // server's refusal then shows error_transfer, and the screen reloads the balance of 50.
        GameServerStub.setBalance("player", 50);
        assertEquals("", send(t, "4111", "20"));
        assertTrue(waitFor(() -> dialog().contains(t.getString(R.string.error_transfer))));
        assertTrue(waitFor(() -> text(t, R.id.tv_trans_balans).equals("50 Coins")));
    }

    @Test
    public void emptyFieldsAndActiveBetBlockTransfer() {
        GameServerStub.setBalance("player", 1000);
        game = game("player", "secret1");
        int green = game.getColor(R.color.green);
        TextView seconds = game.findViewById(R.id.tv_second);
        // Waits until the seconds counter shows in green, which is when the bet below is placed
        // and accepted.
        assertTrue(waitFor(() -> seconds.getCurrentTextColor() == green && seconds.isShown()));
        ((ViewGroup) game.findViewById(R.id.rates_lyt)).getChildAt(0).performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) game.findViewById(R.id.numbers_lyt)).getChildAt(0);
        row.getChildAt(0).findViewById(R.id.number_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        assertTrue(waitFor(() -> dialog().contains(game.getString(R.string.bet_succes))));
        TransferActivity t = transfer();
        pick(t, 0);
        // The checks come in this order: an empty number gives empty_field, an empty amount gives
        // wrong_value, and with both filled the active bet gives you_have_active_rate.
        assertEquals(t.getString(R.string.empty_field), send(t, "", "20"));
        assertEquals(t.getString(R.string.wrong_value), send(t, "4111", ""));
        assertEquals(t.getString(R.string.you_have_active_rate), send(t, "4111", "20"));
        idle();
        // 999 is 1000 less the bet's 1, so the blocked transfer took nothing.
        assertEquals(999, GameServerStub.findUser("player").balance, 0);
    }
}
