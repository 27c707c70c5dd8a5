/*
 * Lists the user's news in a RecyclerView with pull-to-refresh. loadNews posts the request through
 * ApiClient, and the loading flag stops a second request while one is in flight. onResponse parses
 * the JSON on a background thread and swaps the items into newsList on the UI thread. If the
 * server reports unread news, a read-all request follows, and its success resets the session news
 * count. A failed news request shows a warning and closes the screen.
 */
package alberio.game.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import alberio.game.R;
import alberio.game.adapters.NewsAdapter;
import alberio.game.app.ApiClient;
import alberio.game.app.App;
import alberio.game.app.EventCodes;
import alberio.game.models.NewsItem;
import alberio.game.utils.GameUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ApiClient.ResponseCallback {
    /**
     * Shared with the adapter by reference; it is only changed on the UI thread, and
     * notifyDataSetChanged follows each change.
     */
    private ArrayList<NewsItem> newsList = new ArrayList<>();
    private NewsAdapter newsAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        progressBar = findViewById(R.id.news_pro);
        Toolbar toolbar = findViewById(R.id.news_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setTitle(R.string.news);

        swipeRefresh = findViewById(R.id.swipe_news);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        RecyclerView recyclerView = findViewById(R.id.news_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(newsAdapter = new NewsAdapter(this, newsList));

        GameUtils.makeDraggable(findViewById(R.id.fab_chat), this);
        loadNews();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        loadNews();
    }

    /**
     * True from request send until its response; it blocks duplicate loads and the back button.
     */
    boolean loading = false;

    private void loadNews() {
        if (loading) return;
        // When offline, loading stays false, so a later refresh can try again.
        if (GameUtils.isConnectedOrShowError(this)) {
            loading = true;
            ApiClient.create(this).post(EventCodes.USER_NEWS, "http://server.example/api/user/GetUserNews", "");
        }
    }

    public static void start(Activity context) {
        Intent intent = new Intent(context, NewsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onResponse(int code, boolean isSuccess, final String response) {
        if (code == EventCodes.USER_NEWS) {
            // Cleared first so a refresh is allowed again, whatever the outcome.
            loading = false;
            progressBar.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (isSuccess) {
                // Parsing runs off the UI thread; the list is replaced and the adapter notified on it.
                new Thread(new Runnable() {
                    // Stays null if the result object is missing; the UI step then keeps the old
                    // list and only re-notifies.
                    private ArrayList<NewsItem> items;

                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(response).getJSONObject("result");
                            // The read-all request is sent only when newNews is above zero; for
                            // example, 3 unread items trigger it and 0 does not.
                            if (json.getInt("newNews") > 0) {
                                ApiClient.create(NewsActivity.this).post(EventCodes.READ_ALL_NEWS, "http://server.example/api/user/UserReadAllNews", "");
                            }
                            // A new list replaces the items rather than appending. A JSON error
                            // partway through leaves only the items parsed so far.
                            items = new ArrayList<>();

                            JSONArray newsArray = json.getJSONArray("news");
                            for (int i = 0; i < newsArray.length(); i++) {
                                NewsItem newsItem = new NewsItem();
                                JSONObject itemObject = newsArray.getJSONObject(i);
                                newsItem.setId(itemObject.getLong("id"));
                                newsItem.setTitle(itemObject.getString("title"));
                                newsItem.setDate(itemObject.getString("date"));
                                newsItem.setText(itemObject.getString("text"));
                                newsItem.setImageUrl(itemObject.getString("imageUrl"));
                                items.add(newsItem);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even after a parse error, so the list always reflects whatever
                        // was parsed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (items != null) {
                                    newsList.clear();
                                    newsList.addAll(items);
                                }
                                newsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            } else {
                // A failed request shows a warning and then closes the screen.
                GameUtils.showWarningDialog(this, R.string.error);
                finish();
            }
        }
        else if (code == EventCodes.READ_ALL_NEWS){
            if(isSuccess){
                // The counter is reset only after the server confirms the read-all call.
                App.currentUser.session.setNewsCount(0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while a load is in flight.
        if (!loading) super.onBackPressed();
    }
}
