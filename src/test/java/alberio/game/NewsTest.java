/*
 * Tests the news screen opened from the game. Items from GameServerStub appear with the latest
 * added first, showing a title, a timestamp and the text. Loading them drops the session's news
 * count to 0, and the game badge hides after the game resumes. A pull refresh reloads the list,
 * and a back press does not close the screen until the refresh ends. A failed request shows an
 * error and closes the screen. setUp sets a 3600 s bet time, and tearDown clears the stub
 * properties and destroys the game screen that every test creates.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import alberio.game.activities.GameActivity;
import alberio.game.activities.NewsActivity;
import alberio.game.app.App;
import alberio.stubs.GameServerStub;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    GameActivity game;

    @Before
    public void setUp() {
        device("news-device");
        GameServerStub.newRound();
        System.setProperty("stub.betSeconds", "3600");
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.down");
        System.clearProperty("stub.betSeconds");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(game);
    }

    NewsActivity open() {
        game = game("player", "secret1");
        click(game, R.id.news_btn);
        return (NewsActivity) next();
    }

    static RecyclerView list(NewsActivity news) {
        return news.findViewById(R.id.news_recycler);
    }

    static String first(NewsActivity news) {
        // The first line of all texts in the list, which is the first item's title.
        return texts(list(news)).split("\n")[0];
    }

    @Test
    public void listShowsNewsAndMarksAllRead() {
        GameServerStub.addNews("Flash sale", "Double wins tonight.");
        NewsActivity news = open();
        View badge = game.findViewById(R.id.tv_news_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(waitFor(() -> first(news).equals("Flash sale") && App.currentUser.session.getNewsCount() == 0));
        View item = list(news).getChildAt(0);
        // An item's texts are the title, a yyyy-MM-dd HH:mm:ss time and the body, each followed by
        // a newline.
        assertTrue(texts(item).matches("Flash sale\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\nDouble wins tonight.\n"));
        ImageView image = item.findViewById(R.id.news_image);
        assertTrue(waitFor(() -> image.getDrawable() != null));
        // The badge must be hidden once the game screen has gone through pause and resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void refreshReplacesTheListAndBackWaitsForIt() {
        NewsActivity news = open();
        assertTrue(waitFor(() -> list(news).getChildCount() > 0));
        int count = list(news).getAdapter().getItemCount();
        GameServerStub.addNews("Late news", "Added after the first load.");
        SwipeRefreshLayout swipe = news.findViewById(R.id.swipe_news);
        // The refreshing state is set by hand because onRefresh is called directly rather than
        // through a swipe.
        swipe.setRefreshing(true);
        news.onRefresh();
        // A back press during the refresh does not finish the screen. Once the list has grown by
        // one and the spinner has stopped, the next press does.
        news.onBackPressed();
        assertFalse(news.isFinishing());
        assertTrue(waitFor(() -> first(news).equals("Late news")));
        assertEquals(count + 1, list(news).getAdapter().getItemCount());
        assertFalse(swipe.isRefreshing());
        news.onBackPressed();
        assertTrue(news.isFinishing());
    }

    @Test
    public void failedRequestWarnsAndCloses() {
        game = game("player", "secret1");
        // Set after sign-in, so only the news request fails.
        System.setProperty("stub.down", "true");
        click(game, R.id.news_btn);
        NewsActivity news = (NewsActivity) next();
        assertTrue(waitFor(news::isFinishing));
        assertTrue(dialog().contains(news.getString(R.string.error)));
    }
}
