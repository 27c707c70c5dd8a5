package alberio.game.activities;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import alberio.game.utils.GameUtils;

public class BaseActivity extends AppCompatActivity {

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
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    protected void onDestroy() {
        getWindow().clearFlags(128);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onStart() {
        getWindow().addFlags(1152);
        super.onStart();
    }
}
