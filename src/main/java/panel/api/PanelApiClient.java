/*
 * Keeps one Retrofit PanelApi in static volatile fields and rebuilds it whenever the base URL from
 * ApiEndpointStore differs from the URL it was built with. Until an application context is known,
 * a fixed default URL is used instead. Every build shares one OkHttpClient and one Gson.
 */
package panel.api;

import com.google.gson.Gson;

import android.content.Context;

import app.config.ApiEndpointStore;

import okhttp3.OkHttpClient;

import com.cytavia.oxiplayfull.api.PanelApi;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

public final class PanelApiClient {
    /**
     * The locks in getApi and init are on this, so only callers going through this shared instance
     * exclude one another.
     */
    public static final PanelApiClient INSTANCE = new PanelApiClient();
    public static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).build();
    public static final Gson gson = new Gson();
    public static volatile PanelApi api;
    public static volatile String baseUrl = "";
    public static volatile Context appContext;

    public static PanelApi createApi(String url) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create(gson)).client(client).build();
        return retrofit.create(PanelApi.class);
    }

    /**
     * Checks the cached api without the lock first and takes the lock only to build or rebuild it;
     * a null context keeps the context stored earlier.
     */
    public final PanelApi getApi(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        Context currentContext = appContext;
        String url = currentContext == null ? "https://panel.example/api/" : new ApiEndpointStore(currentContext).getBaseUrl();
        PanelApi panelApi = api;
        if (panelApi != null) {
            // A changed endpoint makes the cached api stale, which forces the locked path.
            if (!url.equals(baseUrl)) {
                panelApi = null;
            }
            if (panelApi != null) {
                return panelApi;
            }
        }
        PanelApi result;
        synchronized (this) {
            Context lockedContext = appContext;
            // The URL is read again under the lock because another thread may have rebuilt the api
            // or changed the endpoint meanwhile.
            String lockedUrl = lockedContext == null ? "https://panel.example/api/" : new ApiEndpointStore(lockedContext).getBaseUrl();
            if (api == null || !lockedUrl.equals(baseUrl)) {
                api = createApi(lockedUrl);
                baseUrl = lockedUrl;
            }
            result = api;
        }
        return result;
    }

    /**
     * Unlike getApi, this always rebuilds the api, even for an unchanged URL; the context must be
     * non-null since getApplicationContext is called on it directly.
     */
    public final void init(Context context) {
        appContext = context.getApplicationContext();
        synchronized (this) {
            Context currentContext = appContext;
            String url = currentContext == null ? "https://panel.example/api/" : new ApiEndpointStore(currentContext).getBaseUrl();
            api = createApi(url);
            baseUrl = url;
        }
    }
}
