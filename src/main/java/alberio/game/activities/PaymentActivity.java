/*
 * Payment screen: it shows the user's name, balance and exchange rate from App.currentUser and
 * starts a top-up. The entered amount is checked, and the pay URL from GameUtils.buildPayUrl opens
 * in a custom tab on older platforms or in BrowserActivity otherwise. Each onResume re-fetches
 * user info, so a top-up made in the browser shows up on return. onResponse stores that info
 * through App.setUserInfo and then redraws the views.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.EventCodes;
import alberio.game.models.CurrentUser;
import alberio.game.utils.GameUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements ApiClient.ResponseCallback {
    private TextView balanceText, nameText, amountText, currencyNameText;


    /**
     * The rate line is shaped like "amount name = amount name": game currency first, then real
     * currency, each amount passed through GameUtils.formatNumber.
     */
    private void updateViews() {
        CurrentUser currentUser = App.currentUser;
        amountText.setText(String.format("%s %s = %s %s",
                GameUtils.formatNumber(currentUser.getCurrency().getAmount()),
                currentUser.getCurrency().getName(),
                GameUtils.formatNumber(currentUser.getRealCurrency().getAmount()),
                currentUser.getRealCurrency().getName()));
        balanceText.setText(App.currentUser.session.getBalanceText());
        currencyNameText.setText(currentUser.getCurrency().getName());
        nameText.setText(App.currentUser.session.getNickname());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        this.setTitle(R.string.payment);

        // With no user or currency the views are never bound, and the screen closes at once.
        if(App.currentUser==null || App.currentUser.getCurrency()==null){
            finish();
            return;
        }

        amountText = findViewById(R.id.curr_tv);
        nameText = findViewById(R.id.tv_name);
        balanceText = findViewById(R.id.tv_pay_balans);
        currencyNameText = findViewById(R.id.currency_name_tv);

        final EditText amountEdit = findViewById(R.id.edt_summa);
        amountEdit.requestFocus();

        Button button = findViewById(R.id.btn_payment);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amountStr = amountEdit.getText().toString();
                // Rejects empty input, a leading dot and values not above zero: ".5" and "0" fail,
                // while "10" and "0.5" pass.
                if (amountStr.length() > 0 && !amountStr.startsWith(".") && Double.parseDouble(amountStr) > 0) {
                    double amount = Double.parseDouble(amountStr);

                    if (GameUtils.isConnectedOrShowError(PaymentActivity.this)) {
                        // Up to KITKAT_WATCH a custom tab is used; later versions use the in-app
                        // BrowserActivity.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                            GameUtils.openCustomTab(PaymentActivity.this, GameUtils.buildPayUrl(amount));
                        } else {
                            BrowserActivity.start(PaymentActivity.this, GameUtils.buildPayUrl(amount), getString(R.string.replenishment), null);
                        }
                    }
                } else {
                    GameUtils.showWarningDialog(PaymentActivity.this, R.string.error_amount);
                }
            }
        });

        findViewById(R.id.payment_lyt).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                GameUtils.hideKeyboard(view);
                return false;
            }
        });

        GameUtils.makeDraggable(findViewById(R.id.fab_chat),this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.payment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.payment_history)PaymentsHistoryActivity.start(this);

        return super.onOptionsItemSelected(item);
    }


    public static void start(Activity context) {
        Intent intent = new Intent(context, PaymentActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped quietly when offline, so the views keep whatever they last showed.
        if (GameUtils.isNetworkConnected(this)) {
            ApiClient.create(this).post(EventCodes.USER_INFO, "http://server.example/api/user/UserInfo", "");
        }
    }

    @Override
    public void onResponse(int code, boolean isSuccess, String response) {
        if (code == EventCodes.USER_INFO) {
            if (isSuccess) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A non-null error leaves the views as they were, with no message.
                    if (jsonResponse.isNull("error")) {
                        JSONObject jsonData = jsonResponse.getJSONObject("result");
                        App.getInstance().setUserInfo(jsonData);
                        updateViews();
                    }
                } catch (JSONException | IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
