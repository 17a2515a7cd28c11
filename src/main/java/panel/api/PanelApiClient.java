package panel.api;

import core.LazyValue;

import android.content.Context;

import app.config.ApiEndpointStore;

import http.UrlBuilder;
import http.WebClient;
import http.WebUrl;

import com.cytavia.oxiplayfull.api.PanelApi;

import converter.json.JsonConverterFactory;

import json.JsonMapper;

import service.ServiceFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rest.CallbackExecutor;
import rest.DefaultConverters;
import rest.Platforms;
import rest.RuntimePlatform;
import rest.ServiceInvocationHandler;

/**
 * Singleton holding one PanelApi proxy, rebuilt whenever the configured base URL changes.
 */
public final class PanelApiClient {
    public static final PanelApiClient INSTANCE = new PanelApiClient();
    public static final LazyValue clientLazy = new LazyValue(new FactoryProvider(0));
    public static final LazyValue gsonLazy = new LazyValue(new FactoryProvider(1));
    public static volatile PanelApi api;
    /**
     * Starts empty so that the first real URL never matches it.
     */
    public static volatile String baseUrl = "";
    public static volatile Context appContext;

    public static PanelApi createApi(String url) {
        ArrayList converterFactories = new ArrayList();
        ArrayList adapterFactories = new ArrayList();
        UrlBuilder urlBuilder = new UrlBuilder();
        urlBuilder.parse(null, url);
        WebUrl parsedUrl = urlBuilder.build();
        List pathSegments = parsedUrl.pathSegments;
        // The base URL must end in '/', which leaves an empty last path segment. ".../api/" passes
        // and ".../api" throws.
        if (!"".equals((String) pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + parsedUrl);
        }
        JsonMapper gson = (JsonMapper) gsonLazy.getValue();
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        converterFactories.add(new JsonConverterFactory(gson));
        Object value = clientLazy.getValue();
        WebClient client = (WebClient) value;
        CallbackExecutor callbackExecutor = Platforms.callbackExecutor;
        RuntimePlatform platform = Platforms.platform;
        ArrayList allAdapters = new ArrayList(adapterFactories);
        List defaultAdapters = platform.callAdapterFactories(callbackExecutor);
        allAdapters.addAll(defaultAdapters);
        List defaultConverters = platform.converterFactories();
        // Converter order is fixed: built-in converters first, then the JSON converter, then
        // platform defaults.
        ArrayList allConverters = new ArrayList(1 + converterFactories.size() + defaultConverters.size());
        allConverters.add(new DefaultConverters(0));
        allConverters.addAll(converterFactories);
        allConverters.addAll(defaultConverters);
        ServiceFactory retrofit = new ServiceFactory(client, parsedUrl, Collections.unmodifiableList(allConverters), Collections.unmodifiableList(allAdapters));
        if (!PanelApi.class.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        // Walks PanelApi and all of its superinterfaces, and rejects any that declare type
        // parameters.
        ArrayDeque pending = new ArrayDeque(1);
        pending.add(PanelApi.class);
        while (!pending.isEmpty()) {
            Class type = (Class) pending.removeFirst();
            if (type.getTypeParameters().length != 0) {
                StringBuilder message = new StringBuilder("Type parameters are unsupported on ");
                message.append(type.getName());
                if (type != PanelApi.class) {
                    message.append(" which is an interface of ");
                    message.append(PanelApi.class.getName());
                }
                throw new IllegalArgumentException(message.toString());
            }
            Collections.addAll(pending, type.getInterfaces());
        }
        Object proxy = Proxy.newProxyInstance(PanelApi.class.getClassLoader(), new Class[]{PanelApi.class}, new ServiceInvocationHandler(retrofit));
        return (PanelApi) proxy;
    }

    public final PanelApi getApi(Context context) {
        // A null context keeps the previously stored application context. If none was ever stored,
        // the fallback URL is used.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        Context currentContext = appContext;
        String url = currentContext == null ? "https://panel.example/api/" : new ApiEndpointStore(currentContext).getBaseUrl();
        // Fast path without the lock. Both fields are volatile, so a cached proxy is returned only
        // while its URL still matches.
        PanelApi panelApi = api;
        if (panelApi != null) {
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
            // The URL is read again under the lock because the stored endpoint or the context may
            // have changed since the check above.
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
     * Always rebuilds the proxy, even when the URL is unchanged. A null context throws here.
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
