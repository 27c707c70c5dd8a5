/*
 * Hosts the support chat through a ChatWebBridge attached to the layout's WebView. The activity
 * listens to bridge events by name. When the chat reports it is ready, it sends back contact info
 * and a user token. Incoming agent messages may play a sound and raise an unread counter, and
 * clicked links open in BrowserActivity. Opening the screen resets that counter, and the screen is
 * kept on from onStart until onDestroy.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import alberio.game.R;
import alberio.game.app.App;
import alberio.game.app.JsonBodies;
import alberio.game.utils.GameUtils;
import alberio.game.utils.chat.ChatEventListener;
import alberio.game.utils.chat.ChatWebBridge;

public class ChatActivity extends AppCompatActivity implements ChatEventListener
{
    public static final String TAG = ChatActivity.class.getSimpleName();

    public ChatWebBridge chatBridge = null;

    /**
     * The listener is assigned before init() is called, so events raised from then on reach
     * onEvent.
     */
    private void setupChatBridge() {
        this.chatBridge = new ChatWebBridge(findViewById(R.id.webview), "ru");
        this.chatBridge.eventListener = this;
        this.chatBridge.init();
    }

    public static void start(Activity context)
    {
        Intent intent = new Intent(context, ChatActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onEvent(String evt, String data) {
        Log.d(TAG, "onEvent: " + evt + " " + data);
        // Only agent.message, chat.ready and url.click do work; the other listed events, and any
        // unlisted ones, are ignored.
        switch (evt) {
            case "agent.info":
                break;
            case "agent.message": //приходящие сообщения

                // Sound and vibration alert the user only when music is off.
                if(!App.getInstance().isMusicEnabled()) {
                    App.getInstance().playSound(App.soundMessage);
                    GameUtils.vibrate();
                }

                // Only a logged-in user (non-null session token) gets the unread counter raised.
                if(App.currentUser.session.getToken()!=null){
                    App.currentUser.setChatCount(App.currentUser.getChatCount()+1);
                }


                break;
            case "agent.name":
                break;
            case "chat.mode":
                break;
            case "chat.ready":
                this.chatBridge.send("setContactInfo", JsonBodies.chatInfoJson());

                // Guests are identified by the Android id with a No_Auth_ prefix; a session token
                // replaces it when present.
                String token = "No_Auth_"+ GameUtils.getAndroidId(this);
                if(App.currentUser.session.getToken()!=null){
                    token = App.currentUser.session.getToken();
                }
                this.chatBridge.send("setUserToken", token);

                break;
            case "connection.connecting":
                break;
            case "connection.disconnect":
                break;
            case "connection.connect":
                break;
            case "connection.error":
                break;
            case "url.click":
                // The url arrives wrapped in one character on each side, so the first and last are
                // cut off; for example, "abc" in quotes becomes abc. The length check of more than
                // 2 makes sure at least one character remains.
                if(data.length()>2)
                BrowserActivity.start(this,data.substring(1,data.length()-1),getString(R.string.app_name),null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle(R.string.support);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        App.currentUser.setChatCount(0);
        setupChatBridge();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==android.R.id.home)finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
