/*
 * Connects a WebView chat page to native code in both directions. init loads the bundled page with
 * the language, send calls a method on the page's chat object, and the page calls back through
 * postEvent. Both directions are posted to the WebView's thread.
 */
package alberio.game.utils.chat;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class ChatWebBridge {
    public ChatEventListener eventListener;
    private final WebView webView;
    private final String lang;

    public ChatWebBridge(WebView webView, String lang) {
        this.webView = webView;
        this.lang = lang;
    }

    public void init() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The interface is added before loadUrl because a WebView only exposes it to pages loaded
        // after the call.
        webView.addJavascriptInterface(new JsBridge(), "ChatBridge");
        webView.loadUrl("file:///android_asset/chat.html?lang=" + lang);
    }

    public void send(String method, String data) {
        // JSONObject.quote makes data one JS string literal, so send("add", "hi") runs
        // chat.add("hi"). method is inserted as given.
        final String js = "chat." + method + "(" + JSONObject.quote(data) + ")";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public class JsBridge {
        @JavascriptInterface
        public void postEvent(final String event, final String data) {
            // JavascriptInterface methods run off the main thread, so the event is posted to it.
            // The listener is read at run time and may be null.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) eventListener.onEvent(event, data);
                }
            });
        }
    }
}
