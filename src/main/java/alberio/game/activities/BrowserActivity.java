/*
 * Shows a web page or an inline HTML string in a WebView, with a progress bar and pull-to-refresh.
 * The static start method packs the url, title and text into the Intent, and onCreate reads them
 * back. A non-null text is rendered directly and refresh is turned off; otherwise the url is
 * loaded. Link clicks are loaded back into the same WebView. A failed main-frame load is replaced
 * with an offline message. The progress bar is shown while a page is under 100% and hidden at
 * 100%.
 */
package alberio.game.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import alberio.game.R;

public class BrowserActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{

    public static final String TAG = BrowserActivity.class.getSimpleName();
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Extras are read in onCreate: text wins over url when both are given, and title becomes the
     * activity title.
     */
    public static void start(Activity context,String url,String title, String text){
        Intent intent = new Intent(context,BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title",title);
        intent.putExtra("text",text);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        swipeContainer = findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Any exception during WebView setup or the first load is only logged, so the activity
        // stays open with whatever was configured before the failure.
        try
        {
            progressBar = findViewById(R.id.web_progress);
            webView = findViewById(R.id.web_browser);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setDisplayZoomControls(false);

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    // A failed page (not a single sub-resource) is replaced with the offline message.
                    super.onReceivedError(view, request, error);
                    // Failures of images, scripts and other sub-resources are ignored, so one
                    // broken asset does not wipe out a page that otherwise loaded.
                    if (!request.isForMainFrame()) return;
                    try{
                        webView.loadData("<br><center><h2>"+getString(R.string.not_inet)+"<h2></center>", "text/html","utf-8");
                    }catch (Exception e){
                        Log.e(TAG,"onReceivedError: " + e.getMessage());
                    }
                }

                // Newer request-based variant; it loads the target into this same WebView and
                // returns true, so links never leave the app.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                {
                    webView.loadUrl(request.getUrl().toString());
                    return true;
                }

                // String-based variant for older platforms, with the same behaviour; a load
                // failure is logged and the click is still consumed.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    try{
                        webView.loadUrl(url);
                    }catch (Exception e){
                        Log.e(TAG,"shouldOverrideUrlLoading: " + e.getMessage());
                    }
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int newProgress)
                {
                    // The bar is re-shown when a new load starts after an earlier one hid it at
                    // 100.
                    if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE)
                    {
                        progressBar.setVisibility(ProgressBar.VISIBLE);

                    }
                    progressBar.setProgress(newProgress);
                    if (newProgress == 100)
                    {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                }
            });

            setTitle(getIntent().getStringExtra("title"));
            // Inline HTML has no url to refresh, so pull-to-refresh is disabled in that case.
            if(getIntent().getStringExtra("text")!=null){
                swipeContainer.setEnabled(false);
                webView.loadData(getIntent().getStringExtra("text"), "text/html","utf-8");
            }
            else webView.loadUrl(getIntent().getStringExtra("url"));

        }catch (Exception e){
            Log.e(TAG,"onCreate: " +e.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.close)finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh()
    {
        // The spinner is cleared after a fixed 2000 ms whether or not the reload has finished.
        webView.reload();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                swipeContainer.setRefreshing(false);

            }
        }, 2000);
    }
}
