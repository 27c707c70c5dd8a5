/*
 * Common base for the app's screens. During creation it builds a non-cancelable progress dialog
 * that subclasses can use and, when actionBarEnabled is true, gives the support action bar a
 * transparent background and an up arrow. While the screen is started, the window is fullscreen
 * and keeps the screen on; destruction clears the keep-on flag, and the up arrow finishes the
 * screen.
 */
package alberio.game.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import alberio.game.utils.GameUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * onCreate reads this once, so a subclass that wants no action bar setup must set it false
     * before super.onCreate runs, for example in its constructor.
     */
    public boolean actionBarEnabled;
    public ProgressDialog progressDialog;

    public BaseActivity() {
        this.actionBarEnabled = true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.progressDialog = GameUtils.createProgressDialog(this, false);
        if (this.actionBarEnabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen, and the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onStart() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStart();
    }
}
