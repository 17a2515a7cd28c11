/*
 * Hands out one process-wide Retrofit ServerApi whose base URL follows the stored endpoint
 * override, and rebuilds it when the resolved URL changes. A context passed to initialize, get or
 * rebuild is kept as its application context. resolveBaseUrl uses that context to ask
 * ApiEndpointRepository for the effective URL, and falls back to AppConstants.DEFAULT_BASE_URL
 * until a context has been supplied. get() checks first without locking, then checks again under
 * the class lock, so concurrent callers build at most one instance per URL change; rebuild()
 * always builds a new one. All instances share one lazily created OkHttpClient and one lenient
 * Gson.
 */
package com.cytavia.oxiplayfull.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cytavia.oxiplayfull.app.AppConstants;
import com.cytavia.oxiplayfull.data.repository.ApiEndpointRepository;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {

    /**
     * Always stored as the application context, which lives as long as the process, so holding it
     * in a static field does not keep an activity alive.
     */
    private static volatile Context appContext;

    private static volatile ServerApi api;
    private static volatile OkHttpClient sharedClient;
    private static volatile Gson sharedGson;
    /**
     * Base URL that the current api was built with; get() compares it with the freshly resolved
     * URL to detect an endpoint change.
     */
    private static volatile String baseUrlInUse = "";

    private ApiClient() {}

    public static void initialize(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static ServerApi get() {
        return get(null);
    }

    public static ServerApi get(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        // Resolved on every call, which reads SharedPreferences each time, so a newly saved
        // override takes effect on the next get() without calling rebuild().
        String targetBaseUrl = resolveBaseUrl();
        if (api != null && targetBaseUrl.equals(baseUrlInUse)) {
            return api;
        }

        synchronized (ApiClient.class) {
            // Resolved and checked again under the lock because another thread may have built or
            // rebuilt api after the unlocked check.
            targetBaseUrl = resolveBaseUrl();
            if (api == null || !targetBaseUrl.equals(baseUrlInUse)) {
                api = buildApi(targetBaseUrl);
                baseUrlInUse = targetBaseUrl;
            }
        }
        return api;
    }

    public static void rebuild(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        synchronized (ApiClient.class) {
            String targetBaseUrl = resolveBaseUrl();
            api = buildApi(targetBaseUrl);
            baseUrlInUse = targetBaseUrl;
        }
    }

    public static String getCurrentBaseUrl() {
        return resolveBaseUrl();
    }

    private static ServerApi buildApi(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getSharedGson()))
                .client(getSharedClient())
                .build();
        return retrofit.create(ServerApi.class);
    }

    private static OkHttpClient getSharedClient() {
        if (sharedClient != null) {
            return sharedClient;
        }
        synchronized (ApiClient.class) {
            if (sharedClient == null) {
                sharedClient = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .build();
            }
        }
        return sharedClient;
    }

    private static Gson getSharedGson() {
        if (sharedGson != null) {
            return sharedGson;
        }
        synchronized (ApiClient.class) {
            if (sharedGson == null) {
                // Lenient parsing accepts slightly malformed JSON instead of failing during
                // response conversion.
                sharedGson = new GsonBuilder()
                        .setLenient()
                        .create();
            }
        }
        return sharedGson;
    }

    private static String resolveBaseUrl() {
        Context context = appContext;
        if (context == null) {
            return AppConstants.DEFAULT_BASE_URL;
        }
        return new ApiEndpointRepository(context).getEffectiveBaseUrl();
    }
}
