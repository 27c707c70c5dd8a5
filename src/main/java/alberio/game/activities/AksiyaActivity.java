/*
 * Lists promo actions fetched from the server in a pull-to-refresh RecyclerView. loadActions posts
 * one ACTIONS request at a time, guarded by the loading flag. onResponse hides the progress
 * indicators, parses the reply on a worker thread, and on the UI thread swaps the parsed items
 * into the actions list before notifying the adapter. The adapter holds the same list instance, so
 * its contents are replaced in place rather than the field being reassigned.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import alberio.game.R;
import alberio.game.adapters.ActionListAdapter;
import alberio.game.app.ApiClient;
import alberio.game.app.EventCodes;
import alberio.game.models.PromoAction;
import alberio.game.utils.GameUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AksiyaActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        ApiClient.ResponseCallback{
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Shared with ActionListAdapter; it is changed only on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<PromoAction> actions = new ArrayList<>();
    private ActionListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * True while a request is pending. It blocks duplicate requests from refresh and also blocks
     * the back button.
     */
    boolean loading = false;

    private void loadActions(){
        if (loading) return;
        // When offline, GameUtils.isConnectedOrShowError handles the error and loading stays
        // false, so a later refresh can retry.
        if (GameUtils.isConnectedOrShowError(this)) {
            loading = true;
            ApiClient.create(this).post(EventCodes.ACTIONS,
                    "http://play-server.example/api/game/GetActions", "");
        }
    }

    public static void start(Activity activity){
        Intent i = new Intent(activity, AksiyaActivity.class);
        activity.startActivity(i);
    }

    @Override
    public void onResponse(final int code, final boolean success, final String response) {
        if (code == EventCodes.ACTIONS){
            // Cleared before any parsing, so a bad reply still allows another request.
            loading = false;
            progressBar.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (success) {
                // Parsing runs off the UI thread; items stays null if the reply has no result
                // object.
                new Thread(new Runnable() {
                    private ArrayList<PromoAction> items;

                    @Override
                    public void run() {
                        try {
                            JSONObject result = new JSONObject(response).getJSONObject("result");
                            items = new ArrayList<>();
                            JSONArray list = result.getJSONArray("actions");

                            for (int i = 0; i < list.length(); i++) {
                                PromoAction action = new PromoAction();
                                JSONObject object = list.getJSONObject(i);

                                action.setId(object.getLong("id"));
                                action.setTitle(object.getString("title"));
                                action.setSeconds(object.getLong("seconds"));
                                // A missing state defaults to 1.
                                action.setState(object.optInt("state", 1));

                                items.add(action);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If parsing fails before items is created, the old list is kept;
                                // if it fails inside the loop, the entries parsed so far replace
                                // the list. The adapter is notified in every case.
                                if (items != null) {
                                    actions.clear();
                                    actions.addAll(items);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            } else GameUtils.showWarningDialog(this, R.string.error);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in flight.
        if (!loading) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so BaseActivity's setup runs with this value; the layout's own
        // toolbar is installed below.
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aksiya);
        progressBar = findViewById(R.id.aksiya_pro);
        setSupportActionBar(findViewById(R.id.aksiya_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.aksiya);

        swipeRefresh = findViewById(R.id.swipe_aksiya);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        RecyclerView list = findViewById(R.id.aksiya_recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ActionListAdapter(this, actions);
        list.setAdapter(adapter);

        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);

        // The progress bar is hidden again when the ACTIONS reply arrives.
        loadActions();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A pull during a pending load is dropped by the loading guard; the spinner stops when
        // that pending reply arrives.
        loadActions();
    }
}
