/*
 * Shows the details of one promo action, identified by the id extra passed to start: its dates,
 * HTML description, optional image and optional participants table. loadAction posts ACTION_INFO
 * with the id when the device is connected and no request is pending. onResponse parses the reply
 * on a worker thread into the single action object and collects the participants. Then, on the UI
 * thread, it copies the participants into the action and fills the views. Pull-to-refresh reloads
 * the same id.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import alberio.game.R;
import alberio.game.adapters.ActionInfoAdapter;
import alberio.game.app.ApiClient;
import alberio.game.app.EventCodes;
import alberio.game.app.JsonBodies;
import alberio.game.models.ActionParticipant;
import alberio.game.models.PromoAction;
import alberio.game.utils.GameUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AksiyaInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        ApiClient.ResponseCallback{
    private SwipeRefreshLayout swipeRefresh;
    private TextView dateView;
    private TextView textView;
    private TextView titleView;
    private TextView moneyActionView;
    private TextView moneyView;
    private View tableHead;
    private ImageView imageView;
    private RecyclerView participantsList;
    /**
     * Reused across refreshes: each reply overwrites its fields and replaces its participant list.
     */
    private PromoAction action = new PromoAction();
    /**
     * Stays 0 when the intent carries no id extra.
     */
    private long actionId = 0;
    /**
     * Blocks overlapping requests and is reset when the reply arrives.
     */
    boolean loading = false;

    private void loadAction(long id){
        if (loading) return;
        if (GameUtils.isConnectedOrShowError(this)) {
            loading = true;
            ApiClient.create(this).post(EventCodes.ACTION_INFO,
                    "http://play-server.example/api/game/GetActionInfo", JsonBodies.actionJson(id));
        }
    }

    /**
     * onCreate reads the id back under the same extra key.
     */
    public static void start(Activity activity, long id){
        Intent i = new Intent(activity, AksiyaInfoActivity.class);
        i.putExtra("id", id);
        activity.startActivity(i);
    }

    @Override
    public void onResponse(final int code, final boolean success, final String response) {
        if (code == EventCodes.ACTION_INFO){
            loading = false;
            // progressDialog belongs to BaseActivity; onCreate shows it only when the first
            // request was actually sent.
            progressDialog.dismiss();
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (success) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject result = new JSONObject(response).getJSONObject("result");
                            action.setId(result.getLong("actionId"));
                            action.setTitle(result.getString("title"));
                            action.setSeconds(result.getLong("secondToFinish"));
                            action.setState(result.optInt("state", 1));
                            action.setStart(result.getString("start"));
                            action.setFinish(result.getString("finish"));
                            action.setDescription(result.getString("description"));
                            action.setImageUrl(result.getString("imageUrl"));

                            action.setHasTable(result.getBoolean("hasTable"));
                            // If headerName is missing, the localized summa label becomes the
                            // heading of the money column.
                            action.setHeaderName(result.optString("headerName", getString(R.string.summa)));
                            final ArrayList<ActionParticipant> participants = new ArrayList<>();

                            // userActions is read only when hasTable is true; otherwise
                            // participants stays empty.
                            if (action.hasTable()) {
                                JSONArray arr = result.getJSONArray("userActions");

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject jObj = arr.getJSONObject(i);
                                    ActionParticipant participant = new ActionParticipant();

                                    participant.setOrder(jObj.getInt("order"));
                                    participant.setUserName(jObj.getString("userName"));
                                    participant.setGiveMoney(jObj.getDouble("giveMoney"));
                                    participant.setMoneyAction(jObj.getDouble("moneyAction"));
                                    participants.add(participant);
                                }
                            }

                            // All view updates and the participant swap run on the UI thread. A
                            // JSON error above skips this block, so the screen keeps its previous
                            // contents.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    action.getParticipants().clear();
                                    action.getParticipants().addAll(participants);
                                    // state 0: no table, state 2: finished, money column shown
                                    if (action.getState()!=0) {
                                        // A new adapter is created on every reply and wraps the
                                        // action, so it reads the refreshed participants.
                                        participantsList.setAdapter(new ActionInfoAdapter(AksiyaInfoActivity.this,
                                                action));

                                        if (action.hasTable()) {
                                            tableHead.setVisibility(View.VISIBLE);

                                            // The money column is shown only for state 2; for
                                            // example, state 1 with a table shows the head without
                                            // that column.
                                            if (action.getState()!=2){
                                                moneyView.setVisibility(View.GONE);
                                            }else {
                                                moneyView.setVisibility(View.VISIBLE);
                                            }

                                        } else tableHead.setVisibility(View.GONE);
                                    }else tableHead.setVisibility(View.GONE);

                                    titleView.setText(action.getTitle());
                                    setTitle(action.getTitle());
                                    moneyActionView.setText(action.getHeaderName());

                                    // The T between date and time in the server timestamps is
                                    // replaced by a space in both values.
                                    dateView.setText(String.format("Дата начало: %s \nДата окончания: %s",
                                            action.getStart().replace("T", " "), action.getFinish().replace("T", " ")));

                                    // The two-argument Html.fromHtml with a mode flag exists only
                                    // from API 24 (N); older devices use the single-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        textView.setText(Html.fromHtml(action.getDescription().trim(), Html.FROM_HTML_MODE_LEGACY));
                                    else textView.setText(Html.fromHtml(action.getDescription().trim()));

                                    // An empty or null image path hides the image; otherwise the
                                    // path is appended to the server base address and loaded with
                                    // Picasso.
                                    if (TextUtils.isEmpty(action.getImageUrl())){
                                        imageView.setVisibility(View.GONE);
                                    }else {
                                        imageView.setVisibility(View.VISIBLE);
                                        Picasso.with(AksiyaInfoActivity.this).
                                                load("http://play-server.example/" + action.getImageUrl()).into(imageView);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else GameUtils.showWarningDialog(this, R.string.error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aksiya_info);
        setSupportActionBar(findViewById(R.id.aksiya_info_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.aksiya);

        swipeRefresh = findViewById(R.id.swipe_aksiya_info);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        titleView = findViewById(R.id.info_title);
        dateView = findViewById(R.id.info_date);
        textView = findViewById(R.id.info_text);
        moneyActionView = findViewById(R.id.tv_action_money);
        moneyView = findViewById(R.id.tv_money);
        imageView = findViewById(R.id.image_aksiya);
        tableHead = findViewById(R.id.table_head);
        // Hidden until a reply shows a table.
        tableHead.setVisibility(View.GONE);

        participantsList = findViewById(R.id.info_list);

        participantsList.setLayoutManager(new LinearLayoutManager(this));

        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);

        actionId = getIntent().getLongExtra("id", 0);
        loadAction(actionId);
        progressDialog.setCancelable(false);
        // Shown only if loadAction really started a request; when offline it returns without
        // setting loading, so no dialog blocks the screen.
        if (loading) progressDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Reloads using the id stored in onCreate.
        loadAction(actionId);
    }
}
