/*
 * Shows the user's payment history in a RecyclerView. onCreate sends a single request through
 * ApiClient when online and shows the progress bar. onResponse hides the bar, then parses the
 * result array on a background thread into Payment objects. The list is filled on the UI thread. A
 * failed request, an error field or a parse failure leaves the list empty with no message.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import alberio.game.R;
import alberio.game.adapters.PaymentHistoryAdapter;
import alberio.game.app.ApiClient;
import alberio.game.app.EventCodes;
import alberio.game.models.Payment;
import alberio.game.utils.GameUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsHistoryActivity extends BaseActivity implements ApiClient.ResponseCallback {
    /**
     * Backing list shared with the adapter; items are added only from the UI thread.
     */
    private ArrayList<Payment> historyList = new ArrayList<>();
    private PaymentHistoryAdapter adapter;
    private ProgressBar progressBar;

    public static void start(Activity context) {
        Intent intent = new Intent(context, PaymentsHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.payment_history);
        setContentView(R.layout.activity_payments_history);
        progressBar = findViewById(R.id.pay_history_progress);

        RecyclerView recycler = findViewById(R.id.pay_history_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter = new PaymentHistoryAdapter(this, historyList));

        // The progress bar is shown only when the request is actually sent, so offline it never
        // appears.
        if (GameUtils.isConnectedOrShowError(this)) {
            ApiClient.create(this).post(EventCodes.PAYMENT_HISTORIES, "http://server.example/api/user/GetPaymentHistories", "");
            progressBar.setVisibility(View.VISIBLE);
        }
        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);

    }


    @Override
    public void onResponse(int code, boolean isSuccess, final String response) {
        if (code == EventCodes.PAYMENT_HISTORIES) {
            // Hidden for every response of this code, success or not.
            progressBar.setVisibility(View.GONE);
            if (isSuccess) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            // The list is filled only when error is null.
                            if (jsonResponse.isNull("error")) {
                                JSONArray histArray = jsonResponse.getJSONArray("result");
                                final ArrayList<Payment> items = new ArrayList<>();

                                for (int i = 0; i < histArray.length(); i++) {
                                    JSONObject object = histArray.getJSONObject(i);
                                    Payment item = new Payment();
                                    // Every history entry gets type 0.
                                    item.setType(0);
                                    item.setAmount(object.getDouble("amount"));
                                    item.setCurrencyName(object.getString("currencyName"));
                                    item.setAccountName(object.getString("accountName"));
                                    item.setDate(object.getString("date"));
                                    item.setStatus(object.getInt("status"));
                                    items.add(item);
                                }

                                // The items are appended, not replaced, and the adapter notified on the
                                // UI thread only after the whole array parses; a JSON error skips both.
                                // The request is sent once per onCreate, so the list is filled once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        historyList.addAll(items);
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    }
                                });


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();


            }
        }
    }

}
