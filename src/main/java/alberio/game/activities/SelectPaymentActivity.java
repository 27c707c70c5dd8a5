/*
 * Lets the current user choose between the regular payment screen and an ad-based payment. The ad
 * button's label includes the user's currency name, and the button is hidden when ad payment is
 * disabled. Choosing regular payment closes this screen, while choosing ad payment leaves it on
 * the back stack.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import alberio.game.R;
import alberio.game.app.App;
import alberio.game.utils.GameUtils;

public class SelectPaymentActivity extends BaseActivity {

    /**
     * Refers to this activity, for use inside the anonymous click listeners.
     */
    private Activity hostActivity = this;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SelectPaymentActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_payment);
        setTitle(R.string.select_payment_type);

        // Bails out before any view setup, because the ad button's label calls
        // getCurrency().getName(). The return stops the rest of onCreate from running.
        if (App.currentUser == null || App.currentUser.getCurrency() == null) {
            finish();
            return;
        }

        Button pay = findViewById(R.id.btn_select_payment);
        Button payAd = findViewById(R.id.btn_select_ad);
        payAd.setText(String.format("%s %s",
                getString(R.string.ad_payment),
                App.currentUser.getCurrency().getName()));

        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentActivity.start(hostActivity);
                finish();
            }
        });
        payAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdActivity.start(hostActivity);
            }
        });

        if (!App.currentUser.isAdPaymentEnabled()) {
            payAd.setVisibility(View.GONE);
        }

        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);
    }
}
