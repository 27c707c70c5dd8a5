/*
 * Checks BrowserActivity as reached from two places. A link clicked in the chat page opens a
 * remote URL with pull-to-refresh enabled. The sign-up terms link shows inline HTML with refresh
 * disabled. Errors reported to the browser's WebViewClient replace the page with the offline text
 * only when they come from the main frame.
 */
package alberio.game;

import static alberio.game.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.*;
import android.webkit.*;

import alberio.game.activities.*;
import alberio.game.utils.chat.ChatWebBridge;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    static final String URL = "http://play-server.example/help";

    /**
     * Shadow of the browser's WebView, used to read what was loaded and how many reloads were
     * asked for.
     */
    static ShadowWebView web(BrowserActivity browser) {
        return shadowOf((WebView) browser.findViewById(R.id.web_browser));
    }

    @Test
    public void chatLinkLoadsAndPullReloadsIt() {
        device("browser-device");
        View fab = launch(LoginActivity.class, null).findViewById(R.id.fab_chat);
        // A down and an up at the same point count as a tap on the chat button.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The chat page's JavaScript bridge is called directly with the URL quoted as JSON, the
        // way the page reports a link click.
        WebView chat = next().findViewById(R.id.webview);
        ((ChatWebBridge.JsBridge) shadowOf(chat).getJavascriptInterface("ChatBridge"))
                .postEvent("url.click", "\"" + URL + "\"");
        BrowserActivity browser = (BrowserActivity) next();
        assertEquals(URL, web(browser).getLastLoadedUrl());
        assertTrue(browser.findViewById(R.id.swipe_container).isEnabled());
        browser.onRefresh();
        assertEquals(1, web(browser).getReloadInvocations());
        shadowOf(browser).clickMenuItem(R.id.close);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void termsShowInlineWithoutRefreshAndFailedLoadShowsOffline() {
        device("browser-device");
        click(launch(LoginActivity.class, null), R.id.link_signup);
        click(next(), R.id.tv_terms_link);
        BrowserActivity browser = (BrowserActivity) next();
        assertTrue(web(browser).getLastLoadData().data.contains("Terms of use"));
        assertFalse(browser.findViewById(R.id.swipe_container).isEnabled());
        // Reports the same error once for a subresource (false) and once for the main frame
        // (true); only the second must put the not_inet text into the loaded data.
        for (boolean page : new boolean[] {false, true}) {
            // A dynamic proxy acts as the WebResourceRequest: getUrl returns URL, isForMainFrame
            // returns the loop's flag, and every other method returns false.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                            method.getName().equals("getUrl") ? Uri.parse(URL) : page && method.getName().equals("isForMainFrame"));
            web(browser).getWebViewClient().onReceivedError(browser.findViewById(R.id.web_browser), request,
                    new WebResourceError() {
                        public int getErrorCode() {
                            return -2;
                        }

                        public CharSequence getDescription() {
                            return "net::ERR_NAME_NOT_RESOLVED";
                        }
                    });
            assertEquals(page, web(browser).getLastLoadData().data.contains(browser.getString(R.string.not_inet)));
        }
    }
}
