/*
 * Checks the promotions list and its detail screen. setUp starts a new round, sets
 * stub.betSeconds, signs in, taps the promotions button and waits until the row for the ended
 * promotion is drawn. tearDown clears the property and destroys the Game screen. open taps a row
 * by title and waits for the detail screen to load, and refreshed drives pull-to-refresh on either
 * screen. The tests cover time left and detail content, the table by promotion state, the offline
 * warning and reloading.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import alberio.game.activities.AksiyaActivity;
import alberio.game.activities.AksiyaInfoActivity;
import alberio.game.activities.BaseActivity;
import alberio.game.activities.GameActivity;
import alberio.stubs.GameServerStub;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    /**
     * Matches a four-digit year followed by two-digit month, day, hour, minute and second, with
     * dashes, a space and colons between them.
     */
    static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    GameActivity game;
    AksiyaActivity list;

    @Before
    public void setUp() {
        device("promo-device");
        GameServerStub.newRound();
        System.setProperty("stub.betSeconds", "3600");
        click(game = game("player", "secret1"), R.id.acsia_btn);
        list = (AksiyaActivity) next();
        // Waiting for this title means the rows exist before the tests read the list's children.
        assertTrue(waitFor(() -> texts(rows(list, R.id.aksiya_recycler)).contains("Winter cup")));
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.betSeconds");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(game);
    }

    static RecyclerView rows(BaseActivity screen, int id) {
        return screen.findViewById(id);
    }

    AksiyaInfoActivity open(String title) {
        RecyclerView items = rows(list, R.id.aksiya_recycler);
        // A row's joined text starts with its title, so rows are matched by that prefix. The loop
        // has no break, so every matching row is clicked.
        for (int i = 0; i < items.getChildCount(); i++)
            if (texts(items.getChildAt(i)).startsWith(title)) items.getChildAt(i).performClick();
        AksiyaInfoActivity info = (AksiyaInfoActivity) next();
        assertTrue(waitFor(() -> text(info, R.id.info_title).equals(title)));
        return info;
    }

    static int shown(BaseActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Observes the current adapter, turns the spinner on and calls onRefresh directly; the screen
     * must implement OnRefreshListener or the cast throws. It returns true once the spinner is off
     * and the adapter either reported a change or was replaced, and false after waitFor's 30
     * seconds.
     */
    static boolean refreshed(BaseActivity screen, int swipeId, int listId) {
        SwipeRefreshLayout swipe = screen.findViewById(swipeId);
        RecyclerView list = rows(screen, listId);
        RecyclerView.Adapter<?> before = list.getAdapter();
        // This is a one-slot array because the anonymous observer can only write to an effectively
        // final local.
        boolean[] changed = {false};
        before.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                changed[0] = true;
            }
        });
        // The spinner is set first so that the !isRefreshing check below waits for the screen to
        // turn it off, instead of passing at once.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
        return waitFor(() -> !swipe.isRefreshing() && (changed[0] || list.getAdapter() != before));
    }

    @Test
    public void listShowsTimeLeftAndTapOpensTheRunningPromotion() {
        String items = texts(rows(list, R.id.aksiya_recycler));
        // Rows are expected in this order: running, upcoming, ended. The ended promotion counts
        // down to "0 секунд." while the others show their time left.
        assertTrue(items, items.matches("Weekly race\n\\d+ дней, \\d+ часов, \\d+ минут, \\d+ секунд\\.\n"
                + "Spring bonus\n.+\nWinter cup\n0 секунд\\.\n"));
        AksiyaInfoActivity info = open("Weekly race");
        assertTrue(text(info, R.id.info_date).matches("Дата начало: " + DATE + " \nДата окончания: " + DATE));
        assertEquals("Weekly race\n\nBet the most this week.", text(info, R.id.info_text).trim());
        ImageView image = info.findViewById(R.id.image_aksiya);
        assertTrue(waitFor(() -> image.isShown() && image.getDrawable() != null));
        assertEquals(View.VISIBLE, shown(info, R.id.table_head));
        assertEquals("Bets", text(info, R.id.tv_action_money));
        assertEquals(View.GONE, shown(info, R.id.tv_money));
        assertTrue(waitFor(() -> rows(info, R.id.info_list).getChildCount() > 0));
        String first = texts(rows(info, R.id.info_list).getChildAt(0));
        // The first row holds rank 1, a one-word name, and an amount with a nonzero first digit.
        assertTrue(first, first.matches("1\n\\w+\n[1-9][\\d.]*\n"));
    }

    @Test
    public void tableFollowsTheState() {
        AksiyaInfoActivity soon = open("Spring bonus");
        // An upcoming promotion hides the table head and the image and never sets an adapter. An
        // ended one also shows the tv_money column, with each row holding rank, name and two
        // amounts.
        assertEquals(View.GONE, shown(soon, R.id.table_head));
        assertEquals(View.GONE, shown(soon, R.id.image_aksiya));
        assertNull(rows(soon, R.id.info_list).getAdapter());
        AksiyaInfoActivity over = open("Winter cup");
        assertEquals(View.VISIBLE, shown(over, R.id.tv_money));
        assertTrue(waitFor(() -> texts(rows(over, R.id.info_list))
                .equals("1\nCarol\n1500\n500\n2\nAlice\n700\n200\n3\nDan\n300\n100\n")));
    }

    @Test
    public void detailOfflineWarnsWithoutBlocking() {
        // The network is removed after the list has loaded, so only the detail screen meets it.
        // That screen must warn without leaving its progress dialog up.
        shadowOf(list.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        rows(list, R.id.aksiya_recycler).getChildAt(0).performClick();
        AksiyaInfoActivity info = (AksiyaInfoActivity) next();
        assertFalse(info.progressDialog.isShowing());
        assertTrue(dialog().contains(info.getString(R.string.not_inet)));
    }

    @Test
    public void pullToRefreshReloadsBoth() {
        assertTrue(refreshed(list, R.id.swipe_aksiya, R.id.aksiya_recycler));
        // Three rows are expected after the reload, the same count the list showed before.
        assertEquals(3, rows(list, R.id.aksiya_recycler).getAdapter().getItemCount());
        AksiyaInfoActivity over = open("Winter cup");
        assertTrue(refreshed(over, R.id.swipe_aksiya_info, R.id.info_list));
        assertEquals(3, rows(over, R.id.info_list).getAdapter().getItemCount());
    }
}
