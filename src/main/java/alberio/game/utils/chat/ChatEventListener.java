/*
 * Receives named events with string data from the chat page, delivered on the main thread by
 * ChatWebBridge.
 */
package alberio.game.utils.chat;

public interface ChatEventListener {
    void onEvent(String event, String data);
}
