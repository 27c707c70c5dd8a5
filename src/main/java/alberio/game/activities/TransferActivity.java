/*
 * Transfers money to a recipient account chosen from a four-column grid. Selecting a recipient
 * reveals the input fields and shows its limits and number hint. The pay button checks the amount
 * against the recipient's limits, the user's minimum transfer, and the balance minus the minimum
 * balance, then posts TRANSFER_MONEY. The reply shows the outcome and triggers a USER_INFO
 * request, whose result refreshes App's user data and the balance views. paymentInProgress blocks
 * repeat taps between a sent request and its reply.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.adapters.RecipientsAdapter;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.EventCodes;
import alberio.game.app.JsonBodies;
import alberio.game.models.CurrentUser;
import alberio.game.models.TransferAccount;
import alberio.game.utils.GameUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends BaseActivity implements RecipientsAdapter.OnRecipientSelectedListener, ApiClient.ResponseCallback {

    private RecipientsAdapter recipientsAdapter;
    private TextView balanceView, currencyView, maxTransferView, minAmountView, maxAmountView, descriptionView;
    private EditText numberInput, amountInput;
    /**
     * Stays null until a recipient is tapped. While it is null, the pay button does nothing.
     */
    private TransferAccount selectedRecipient = null;
    private LinearLayout transferFieldsLayout;
    /**
     * True from a validated pay tap until the TRANSFER_MONEY reply. It is also set during
     * validation, but reset at the end of the click handler when nothing is sent.
     */
    boolean paymentInProgress = false;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TransferActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.transfer);
        setContentView(R.layout.activity_transfer);

        RecyclerView recipientsRecycler = findViewById(R.id.transfer_rv);
        recipientsRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        recipientsRecycler.setAdapter(recipientsAdapter = new RecipientsAdapter(this, this));

        balanceView = findViewById(R.id.tv_trans_balans);
        currencyView = findViewById(R.id.tv_trans_currency);
        maxTransferView = findViewById(R.id.tv_max_trans);
        minAmountView = findViewById(R.id.tv_min);
        maxAmountView = findViewById(R.id.tv_max);
        descriptionView = findViewById(R.id.tv_desc);
        numberInput = findViewById(R.id.transfer_number);
        amountInput = findViewById(R.id.transfer_summa);
        setupViews();
    }

    /**
     * Reads everything from App.currentUser, so the user's currency, real currency and session
     * must all be set before this runs. It is called from setupViews, from onResume, and after a
     * USER_INFO refresh.
     */
    private void updateBalanceViews() {

        CurrentUser user = App.currentUser;

        currencyView.setText(String.format("%s %s = %s %s",
                GameUtils.formatNumber(user.getCurrency().getAmount()),
                user.getCurrency().getName(),
                GameUtils.formatNumber(user.getRealCurrency().getAmount()),
                user.getRealCurrency().getName()));

        balanceView.setText(String.format("%s %s",
                App.currentUser.session.getBalanceText(),
                user.getCurrency().getName()));

        // The maximum transferable amount is the balance minus the minimum balance. With a balance
        // of 500 and a minimum of 100, it shows the formatted 400. With a balance of 80, the
        // difference is -20, which is not above zero, so it shows "0" followed by the currency
        // name.
        maxTransferView.setText(
                (App.currentUser.session.getBalance() - user.getMinBalance()) > 0
                        ? GameUtils.formatNumber((App.currentUser.session.getBalance() - user.getMinBalance()))
                        : String.format("0 %s", user.getCurrency().getName()));

        descriptionView.setText(String.format(
                getString(R.string.trans_desc),
                GameUtils.formatNumber(user.getMinBalance()),
                user.getCurrency().getName()));
    }

    void setupViews() {

        transferFieldsLayout = findViewById(R.id.transfer_edts);
        Button payButton = findViewById(R.id.transfer_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps while a transfer request is awaiting its reply.
                if (paymentInProgress) return;

                if (selectedRecipient == null) return;

                // Set before validation. Every path that does not send a request falls through to
                // the reset at the end of the handler.
                paymentInProgress = true;

                numberInput.setError(null);
                amountInput.setError(null);

                String number = numberInput.getText().toString();
                String amountStr = amountInput.getText().toString();

                if (TextUtils.isEmpty(number)) {
                    numberInput.setError(getString(R.string.empty_field));
                } else if (TextUtils.isEmpty(amountStr)) {
                    amountInput.setError(getString(R.string.wrong_value));
                } else {
                    CurrentUser user = App.currentUser;
                    double amount;
                    try {
                        // Text that cannot be parsed becomes 0 and then goes through the same
                        // range checks as any other amount.
                        amount = Double.parseDouble(amountStr);
                    } catch (NumberFormatException e) {
                        amount = 0;
                    }
                    // Transfers are refused while roundData has any selected entries. This check
                    // comes before the amount checks.
                    if (App.currentUser.roundData.getSelected().size() > 0) {
                        amountInput.setError(getString(R.string.you_have_active_rate));
                    } else if ((amount < selectedRecipient.getMinAmount())
                            || (amount < user.getMinTransfer())
                            || (amount > (App.currentUser.session.getBalance() - user.getMinBalance()))
                            || (amount > selectedRecipient.getMaxAmount())) {
                        amountInput.setError(getString(R.string.wrong_amount));
                    } else {
                        // The number is stored on the recipient object. Selecting that recipient
                        // again refills the field from it in onRecipientSelected.
                        selectedRecipient.setNumber(number);
                        progressDialog.show();
                        ApiClient.create(TransferActivity.this).post(EventCodes.TRANSFER_MONEY,
                                "http://gameserver.example/api/user/TransferMoney",
                                JsonBodies.transferJson(selectedRecipient.getId(), amount, selectedRecipient.getNumber()));
                        // Returns without the reset below, so paymentInProgress stays true until
                        // onResponse clears it.
                        return;
                    }
                }
                paymentInProgress = false;
            }
        });

        findViewById(R.id.transfer_lyt).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GameUtils.hideKeyboard(v); // hide soft keyboard on outside touch
                return false;
            }
        });

        // The recipients grid also hides the keyboard on touch, because it would not pass the
        // touch to the parent layout's listener.
        findViewById(R.id.transfer_rv).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GameUtils.hideKeyboard(v); // hide soft keyboard on outside touch
                return false;
            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // keep the recipient's prefix at the start of the number
                if (selectedRecipient != null && !TextUtils.isEmpty(selectedRecipient.getPrefix())) {

                    String code = selectedRecipient.getPrefix();
                    if (!s.toString().startsWith(code)) {
                        String newText;
                        // The prefix minus its last character catches the case where only the last
                        // prefix character was deleted. For a one-character prefix this is empty,
                        // and the whole text is kept.
                        final String codeShort = code.substring(0, code.length() - 1);

                        if (s.toString().startsWith(codeShort)) {
                            newText = s.toString().substring(codeShort.length());
                        } else {
                            newText = s.toString();
                        }
                        numberInput.setText(code + newText);
                        // The cursor goes right after the prefix, not to the end of the text.
                        numberInput.setSelection(code.length());
                    }
                }
            }
        });

        updateBalanceViews();
        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transfer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The history item opens the list of past transfers. Every item still goes to the base
        // class's handler.
        if (item.getItemId() == R.id.transfer_history) {
            TransfersHistoryActivity.start(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(int code, boolean results, String response) {

        if (code == EventCodes.TRANSFER_MONEY) {
            progressDialog.dismiss();
            // Cleared before the result is read, so the user can retry after either outcome.
            paymentInProgress = false;
            if (results) {
                try {
                    JSONObject json = new JSONObject(response);
                    // "result" must be a boolean. If it is missing or of another type, a
                    // JSONException is thrown and the error dialog is shown.
                    if (json.getBoolean("result")) {
                        GameUtils.showNoticeDialog(this, R.string.success_transfer);
                    } else {
                        GameUtils.showWarningDialog(this, R.string.error_transfer);
                    }
                } catch (JSONException e) {
                    GameUtils.showWarningDialog(this, R.string.error_transfer);
                    e.printStackTrace();
                }
                // User info is refreshed after any successful HTTP reply, even a refused transfer,
                // so the balance views catch up. It is not requested when the request itself
                // failed.
                ApiClient.create(this).post(EventCodes.USER_INFO, "http://gameserver.example/api/user/UserInfo", "");
            }
        } else if (code == EventCodes.USER_INFO) {
            if (results) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Applies the refreshed user info only when no error is reported.
                    if (json.isNull("error")) {

                        App.getInstance().setUserInfo(json.getJSONObject("result"));
                        updateBalanceViews();
                    }
                } catch (JSONException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRecipientSelected(TransferAccount recipient) {

        // The selection sound plays only when music is disabled.
        if (!App.getInstance().isMusicEnabled()) {
            App.getInstance().playSound(App.soundViborFishek);
        }
        // Redraws the grid so the tapped recipient appears selected, then stores it as the active
        // choice.
        recipientsAdapter.notifyDataSetChanged();
        selectedRecipient = recipient;

        if (recipient != null) {
            transferFieldsLayout.setVisibility(View.VISIBLE);
            // Shows the larger of the recipient's minimum and the user's minimum transfer,
            // matching the pay check. For example, 10 against 50 shows 50.
            minAmountView.setText(String.format("%s %s: %s %s",
                    getString(R.string.min_amount),
                    recipient.getName(),
                    GameUtils.formatNumber(recipient.getMinAmount() < App.currentUser.getMinTransfer()
                            ? App.currentUser.getMinTransfer()
                            : recipient.getMinAmount()),
                    App.currentUser.getRealCurrency().getName()));
            maxAmountView.setText(String.format("%s %s: %s %s",
                    getString(R.string.max_amount),
                    recipient.getName(),
                    GameUtils.formatNumber(recipient.getMaxAmount()),
                    App.currentUser.getRealCurrency().getName()));

            numberInput.setHint(recipient.getHint());
            // selectedRecipient is already set at this point. So the afterTextChanged listener
            // fired by setText applies this recipient's prefix to the stored number.
            numberInput.setText(recipient.getNumber());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the figures when returning from another screen, for example after a payment.
        // The null check skips the call if the views have not been looked up yet.
        if (balanceView != null) updateBalanceViews();
    }

}
