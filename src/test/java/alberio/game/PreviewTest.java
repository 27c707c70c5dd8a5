/*
 * Checks the preview pager that follows sign-in. The pager's page count must match the "urls"
 * extra. The button must read next on the first two pages and start on the third, and tapping it
 * on the last page starts GameActivity.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;

import alberio.game.activities.GameActivity;
import alberio.game.activities.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Test
    public void pagesMoveOnAndTheLastStartsTheGame() {
        device("preview-device");
        LoginTest.signIn("player", "secret1");
        PreviewActivity screen = (PreviewActivity) next();
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals(screen.getIntent().getStringArrayListExtra("urls").size(), pager.getAdapter().getCount());
        // The current page is checked before every tap, so a skipped or repeated page fails at
        // once rather than at the end.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(StartTest.str(page < 2 ? R.string.next : R.string.start), text(screen, R.id.btn_next));
            click(screen, R.id.btn_next);
        }
        assertEquals(GameActivity.class.getName(), StartTest.started());
    }
}
