/*
 * Plays rounds of the number game against GameServerStub with short timings. A stake is chosen
 * from the rates row, a number cell is tapped, and the confirm dialog accepts the bet. setNextDraw
 * fixes the balls, so each test knows the outcome, the balance, the cell colours and the history
 * entry. Results must also arrive after a later round has begun, whether the app stayed online or
 * lost and regained the network in between. setUp pauses the Choreographer and play() resumes it
 * so the round timers run; tearDown starts a fresh round, clears the timing properties and
 * destroys the screen.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alberio.game.activities.GameActivity;
import alberio.stubs.GameServerStub;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameRoundTest {

    private GameActivity game;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        GameServerStub.newRound();
        // Clearing the properties hands the stub back its own round timings for later tests.
        for (String p : new String[]{"betSeconds", "showSeconds", "freeSeconds"})
            System.clearProperty("stub." + p);
        if (game != null) getInstrumentation().callActivityOnDestroy(game);
    }

    /** Signs in with short rounds and waits for a round's bet time with at least 12 s left. */
    private void play(String login, String password) {
        device("round-device");
        // The stub is set to 15 s of bet time, 10 s of show time and 2 s of free time.
        System.setProperty("stub.betSeconds", "15");
        System.setProperty("stub.showSeconds", "10");
        System.setProperty("stub.freeSeconds", "2");
        GameServerStub.newRound();
        game = game(login, password);
        ShadowChoreographer.setPaused(false);
        // Requires the bet title and at least 12 of the 15 bet seconds left, so a test's taps and
        // confirm fit inside one bet time. The second waitFor runs only if the first returns
        // false.
        Callable<Boolean> fresh = () -> text(game, R.id.tv_title).equals("Время ставок")
                && Integer.parseInt(text(game, R.id.tv_second)) >= 12;
        assertTrue(waitFor(fresh) || waitFor(fresh));
    }

    private View cell(int n) {
        // The grid has four cells per row, so number n sits in row (n - 1) / 4 and column (n - 1)
        // % 4. For example, 7 is row 1, column 2, and 10 is row 2, column 1.
        return ((ViewGroup) ((ViewGroup) game.findViewById(R.id.numbers_lyt)).getChildAt((n - 1) / 4)).getChildAt((n - 1) % 4);
    }

    private int bg(int n) {
        // A cell's state is read from the resource its background was created from.
        return shadowOf(cell(n).findViewById(R.id.number_btn).getBackground()).getCreatedFromResId();
    }

    private void tap(int n) {
        cell(n).findViewById(R.id.number_btn).performClick();
        idle();
    }

    /**
     * Taps the i-th stake in the rates row. As the prompts and balances show, index 0 stakes 1
     * Coin and index 2 stakes 10 Coins.
     */
    private void bird(int i) {
        ((ViewGroup) game.findViewById(R.id.rates_lyt)).getChildAt(i).performClick();
        idle();
    }

    private void ok() {
        // Confirms the pending bet and waits for the acceptance message.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        shows("Ставка принята");
    }

    private static void shows(String s) {
        // On failure, the message includes the current dialog text.
        assertTrue(s + " / " + dialog(), waitFor(() -> dialog().contains(s)));
    }

    private int wins() {
        return ((RecyclerView) game.findViewById(R.id.list_wins)).getAdapter().getItemCount();
    }

    /** Waits until the result dialog has closed: one round's result adds one history entry. */
    private void oneEntryMore(int before) {
        assertTrue(waitFor(() -> dialog().isEmpty()));
        assertEquals(before + 1, wins());
    }

    private String topWin() {
        // Idles first so the RecyclerView has laid out the newest entry at position 0.
        idle();
        RecyclerView list = (RecyclerView) game.findViewById(R.id.list_wins);
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_win)).getText().toString();
    }

    @Test
    public void aRoundFromBetToDrawnNumbers() {
        GameServerStub.setBalance("player", 1000);
        play("player", "secret1");
        // The draw 7, 1, 2, 3, 4 contains the number this test bets on.
        GameServerStub.setNextDraw(7, 1, 2, 3, 4);
        assertEquals("ID: 1", text(game, R.id.tv_id));
        assertEquals("1000", text(game, R.id.tv_balans));
        assertFalse(game.findViewById(R.id.tv_demo).isShown());
        assertEquals("1", text(game, R.id.tv_aksiya_count));
        // A number tapped before a stake is refused. Choosing the stake and then the number leads
        // to the prompt for 10 Coins on 7.
        tap(7);
        shows("Сначала выберите ставку");
        bird(2);
        shows("Теперь выберите число");
        tap(7);
        shows("Поставить 10 Coins на число 7?");
        ok();
        assertEquals(R.drawable.btn_num_green, bg(7));
        // The stake leaves the stub balance at 1000 - 10 = 990.
        assertEquals(990, GameServerStub.findUser("player").balance, 0);
        // Only one number is allowed per round, so a second tap is refused.
        tap(8);
        shows("Вы уже выбрали число");
        TextView count = (TextView) cell(7).findViewById(R.id.number_count);
        assertTrue(waitFor(() -> count.isShown() && count.getText().toString().equals("1")));
        shows("Вы выиграли!");
        // There are five drawn balls. 7 was bet and drawn (red), 3 was only drawn (yellow), and 9
        // was neither (default). The payout takes 990 to 1040, shown in the history as a net +40.
        assertEquals(5, ((ViewGroup) game.findViewById(R.id.circle_lyt)).getChildCount());
        assertEquals(R.drawable.btn_num_red, bg(7));
        assertEquals(R.drawable.btn_num_yellow, bg(3));
        assertEquals(R.drawable.btn_num_default, bg(9));
        assertEquals("1040", text(game, R.id.tv_balans));
        assertEquals("+40", topWin());
    }

    @Test
    public void demoUserCannotStakeAboveBalance() {
        device("demo-device");
        GameServerStub.setBalance("demo", 3);
        // The demo account shows ID 2, a demo marker and no payment button. With a balance of 3,
        // the stake at index 1 is refused.
        game = game("demo", "demo12");
        assertEquals("ID: 2", text(game, R.id.tv_id));
        assertEquals("3", text(game, R.id.tv_balans));
        assertTrue(game.findViewById(R.id.tv_demo).isShown());
        assertFalse(game.findViewById(R.id.payment_btn).isShown());
        bird(1);
        shows("Недостаточно средств");
    }

    @Test
    public void aLaterRoundReportsTheEarlierBet() {
        GameServerStub.setBalance("player", 1000);
        play("player", "secret1");
        // 5 is not among 1, 2, 3, 4, 6, so the 1 Coin bet loses: 1000 - 1 = 999, and the history
        // shows -1.
        GameServerStub.setNextDraw(1, 2, 3, 4, 6);
        TextView news = (TextView) game.findViewById(R.id.tv_news_count);
        int unread = news.isShown() ? Integer.parseInt(news.getText().toString()) : 0;
        int before = wins();
        bird(0);
        tap(5);
        ok();
        GameServerStub.addNews("Round news", "A new round has started.");
        // The next round starts before the result is shown, so the earlier bet must still be
        // reported. The news badge must also rise by one and the cell return to default.
        GameServerStub.newRound();
        shows("Вы проиграли");
        assertEquals("999", text(game, R.id.tv_balans));
        assertEquals("-1", topWin());
        assertEquals(String.valueOf(unread + 1), news.getText().toString());
        assertEquals(R.drawable.btn_num_default, bg(5));
        oneEntryMore(before);
    }

    @Test
    public void anEarlierBetsResultShowsWhenTheConnectionReturnsInALaterRound() {
        GameServerStub.setBalance("player", 1000);
        play("player", "secret1");
        GameServerStub.setNextDraw(10, 1, 2, 3, 4);
        int before = wins();
        bird(2);
        tap(10);
        ok();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network drops after the bet and a new round starts before it comes back. The win
        // from the earlier round (1000 - 10 + 50 = 1040) must appear once the connection change is
        // broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shows("Нет соединения с интернетом");
        GameServerStub.newRound();
        shadowOf(cm).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shows("Вы выиграли!");
        assertEquals("1040", text(game, R.id.tv_balans));
        assertEquals("+40", topWin());
        assertEquals(R.drawable.btn_num_default, bg(10));
        oneEntryMore(before);
        // The new round accepts a stake again after the result.
        bird(0);
        shows("Теперь выберите число");
    }
}
