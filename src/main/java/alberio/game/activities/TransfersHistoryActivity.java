/*
 * Loads the user's transfer history once in onCreate and lists it. The reply is parsed on a worker
 * thread into Payment objects, each with type 0. They are then appended on the UI thread to the
 * list that backs the adapter. The progress bar shows while the request is running and hides on
 * any reply.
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

public class TransfersHistoryActivity extends BaseActivity implements ApiClient.ResponseCallback {

    private ProgressBar progressBar;
    private PaymentHistoryAdapter historyAdapter;
    /**
     * The same list instance is handed to the adapter in onCreate. It is changed only on the UI
     * thread, in the runOnUiThread block.
     */
    private ArrayList<Payment> transfers = new ArrayList<>();

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TransfersHistoryActivity.class));
    }

    @Override
    public void onResponse(int code, boolean results, final String response) {

        if (code == EventCodes.TRANSFER_HISTORY) {
            // Hidden on every TRANSFER_HISTORY reply, successful or not.
            progressBar.setVisibility(View.GONE);
            if (results) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A reply with a non-null error adds nothing, so the list stays empty.
                            if (json.isNull("error")) {
                                JSONArray jArr = json.getJSONArray("result");
                                // The entries are built in a local list so the adapter's list is
                                // never touched off the UI thread. One malformed entry throws and
                                // aborts the whole parse, so nothing is added.
                                final ArrayList<Payment> items = new ArrayList<>();
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject jrec = jArr.getJSONObject(i);
                                    Payment p = new Payment();
                                    // Every entry gets type 0, whatever the reply contains.
                                    p.setType(0);
                                    p.setAmount(jrec.getDouble("amount"));
                                    p.setCurrencyName(jrec.getString("currencyName"));
                                    p.setAccountName(jrec.getString("accountName"));
                                    p.setDate(jrec.getString("date"));
                                    p.setStatus(jrec.getInt("status"));
                                    items.add(p);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The new entries are appended rather than replacing the
                                        // list's contents. The adapter null check only matters if
                                        // the reply arrives before onCreate has created it.
                                        transfers.addAll(items);
                                        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(R.string.transfer_history);
        setContentView(R.layout.activity_transfers_history);

        progressBar = findViewById(R.id.trans_history_progress);
        RecyclerView transfersRecycler = findViewById(R.id.trans_history_recycler);
        transfersRecycler.setLayoutManager(new LinearLayoutManager(this));
        transfersRecycler.setAdapter(historyAdapter = new PaymentHistoryAdapter(this, transfers));

        // When not connected, no request is sent and the progress bar stays hidden.
        if (GameUtils.isConnectedOrShowError(this)) {
            ApiClient.create(this).post(EventCodes.TRANSFER_HISTORY, "http://gameserver.example/api/user/GetTransferHistories", "");
            progressBar.setVisibility(View.VISIBLE);
        }
        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);
    }
}
