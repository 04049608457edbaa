package net.brivaria.dietfix;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the app. When the app's preferences hold an API base address
 * (API_URL), requests for the API host go there instead.
 */
public class MySingleton {
    private static final String API_HOST = "https://meals.example/";
    private static MySingleton mInstance;
    private final Context appContext;
    private final RequestQueue requestQueue;

    private MySingleton(Context context) {
        appContext = context.getApplicationContext();
        String apiUrl = appContext.getSharedPreferences("net.brivaria.dietfix", Context.MODE_PRIVATE).getString("API_URL", null);
        requestQueue = Volley.newRequestQueue(appContext, new HurlStack(url ->
                apiUrl != null && url.startsWith(API_HOST) ? apiUrl + url.substring(API_HOST.length()) : url));
    }

    /**
     * The queue of the running application; a screen whose activity is already gone (null) gets
     * the current one.
     */
    public static synchronized MySingleton getInstance(Context context) {
        if (mInstance == null || context != null && mInstance.appContext != context.getApplicationContext()) {
            mInstance = new MySingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestque(Request<T> request) {
        requestQueue.add(request);
    }
}
