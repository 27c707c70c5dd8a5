/*
 * Background music service. Creating it prepares a looping MediaPlayer at half volume from a raw
 * resource; each start command checks the App music flag before playing, and destruction stops and
 * frees the player. The player sits in a static field, so other code can reach it while the
 * service lives and sees null afterwards.
 */
package alberio.game.app;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import alberio.game.R;

public class AppSoundService extends Service {
    public static MediaPlayer player;

    /**
     * Returns null, so the service can only be started and not bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        Log.d("AppSoundService", "onCreate: ");
        player = MediaPlayer.create(this, R.raw.bg_music);
        player.setLooping(true);
        player.setVolume(0.5f, 0.5f);
    }

    public void onDestroy() {
        Log.d("AppSoundService", "onDestroy: ");
        player.stop();
        player.release();
        player = null;
    }

    public void onStart(Intent intent, int startId) {
        Log.d("AppSoundService", "onStart: ");
        if (!App.getInstance().isMusicEnabled()) {
            player.start();
        }
    }
}
