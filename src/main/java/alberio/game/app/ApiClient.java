/*
 * Sends JSON POST requests, each on its own new background thread, and delivers every result to
 * one callback on the main thread through App.post. Each result is tagged with the caller's
 * request code, so one callback can tell replies apart. Every request carries fixed headers plus
 * the device model, the Android ID and, when the current session has one, the auth token. Any
 * failure reaches the callback as success=false with a null response.
 */
package alberio.game.app;

import android.util.Log;

import alberio.game.utils.GameUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiClient {

    private final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client;
    private ResponseCallback callback;

    /**
     * requestCode is the value passed to post, such as an EventCodes constant; response is the raw
     * body text and is null when success is false.
     */
    public interface ResponseCallback {
        void onResponse(int requestCode, boolean success, String response);
    }

    private ApiClient(ResponseCallback callback) {
        this.callback = callback;
    }

    public static ApiClient create(ResponseCallback callback) {
        return new ApiClient(callback);
    }

    /**
     * The headers are rebuilt for every request on the worker thread, so a token stored after
     * login is sent by the next call.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", "YOUR_API_KEY");
        headers.put("content-type", "application/json");
        headers.put("devicemodel", GameUtils.getDeviceName());
        headers.put("appVersion", String.valueOf(21));
        headers.put("x-device-id", GameUtils.getAndroidId(App.getInstance()));
        if (App.currentUser.session.getToken() != null) {
            headers.put("x-auth-token", App.currentUser.session.getToken());
        }
        return headers;
    }

    public void post(final int requestCode, final String url, final String json) {
        new Thread(new Runnable() {
            private String response;
            private boolean success;

            public void run() {
                try {
                    // Each call builds a new client with 25-second connect, write and read
                    // timeouts and stores it in the shared client field.
                    ApiClient.this.client = new OkHttpClient.Builder().connectTimeout(25, TimeUnit.SECONDS).writeTimeout(25, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build();
                    RequestBody requestBody = RequestBody.create(ApiClient.this.jsonType, json);
                    Request request = new Request.Builder().url(url).post(requestBody).headers(Headers.of(ApiClient.this.buildHeaders())).build();
                    // success is set for any reply whose body is read, whatever its HTTP status
                    // code, so the callback must judge the body itself.
                    this.response = ApiClient.this.client.newCall(request).execute().body().string();
                    this.success = true;
                } catch (IOException e) {
                    this.success = false;
                    Log.e("ApiClient", "IOException: " + e.getMessage());
                } catch (Exception e) {
                    this.success = false;
                    Log.e("ApiClient", "Exception: " + e.getMessage());
                }
                // The reply is delivered on the main thread through App's handler, so App.onCreate
                // must already have run.
                App.post(new Runnable() {
                    public void run() {
                        if (ApiClient.this.callback != null) {
                            ApiClient.this.callback.onResponse(requestCode, success, response);
                        }
                    }
                });
            }
        }).start();
    }
}
