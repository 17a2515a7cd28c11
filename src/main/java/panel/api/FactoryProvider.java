/*
 * Builds one of three objects on request, picked by an integer fixed at construction. The choices
 * are a WebClient with set timeouts, a JsonMapper built from default exclusions and empty factory
 * lists, or the Boolean result of loading the FFmpeg native library. The FFmpeg path first sets
 * the library names on the shared loader. It then turns any throwable into a failure value, and
 * leaves a short reason in FfmpegLibs.loadedVersion when loading does not succeed.
 */
package panel.api;

import core.Failure;
import core.ResultSupport;

import common.FileIO;

import text.StringSearch;

import errors.ErrorLogger;

import androidx.media3.decoder.ffmpeg.FfmpegLibrary;

import app.media.scan.FfmpegLibs;

import http.ClientBuilder;
import http.WebClient;

import natives.NativeLoader;

import httputil.Durations;

import json.JsonMapper;

import filters.Exclusions;

import support.TypeSupport;

import functions.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/** Supplies the HTTP client, the JSON mapper or the FFmpeg load result, depending on the type. */
public final class FactoryProvider implements Provider {
    /**
     * 0 selects the client, 1 the mapper, and any other value, negative ones included, the FFmpeg
     * load.
     */
    public final int type;

    public FactoryProvider(int type) {
        this.type = type;
    }

    /**
     * Nothing is cached, so each call builds a new object or retries the FFmpeg setup and load.
     */
    @Override
    public final Object get() {
        switch (type) {
            case 0:
                ClientBuilder builder = new ClientBuilder();
                TimeUnit timeUnit = TimeUnit.SECONDS;
                // Timeouts in seconds go through Durations.toMillis: 15 for connect and write, 25
                // for read, the same values as the OkHttp client in PanelApiClient.
                builder.connectTimeout = Durations.toMillis(15L, timeUnit);
                builder.readTimeout = Durations.toMillis(25L, timeUnit);
                builder.writeTimeout = Durations.toMillis(15L, timeUnit);
                return new WebClient(builder);
            case 1:
                Exclusions excluder = Exclusions.DEFAULT;
                HashMap instanceCreators = new HashMap();
                ArrayList factories = new ArrayList();
                ArrayList hierarchyFactories = new ArrayList();
                LinkedList reflectionFilters = new LinkedList();
                int factoryCount = factories.size();
                // All lists start empty, so capacity is 0 + 0 + 3 = 3 and allFactories stays empty
                // after both reversals.
                int capacity = hierarchyFactories.size() + factoryCount + 3;
                ArrayList allFactories = new ArrayList(capacity);
                allFactories.addAll(factories);
                Collections.reverse(allFactories);
                ArrayList reversedHierarchy = new ArrayList(hierarchyFactories);
                Collections.reverse(reversedHierarchy);
                allFactories.addAll(reversedHierarchy);
                // Reading the flag makes sure its class is initialized.
                boolean typesSupported = TypeSupport.supported;
                HashMap creatorsCopy = new HashMap(instanceCreators);
                new ArrayList(factories);
                new ArrayList(hierarchyFactories);
                ArrayList filtersCopy = new ArrayList(reflectionFilters);
                return new JsonMapper(excluder, creatorsCopy, allFactories, filtersCopy);
            default:
                Object result;
                try {
                    // Arrays.copyOf yields exactly four entries, padding with nulls or dropping
                    // extras.
                    String[] libraries = Arrays.copyOf(FfmpegLibs.libraryNames, 4);
                    NativeLoader loader = FfmpegLibrary.a;
                    // The loaded check and the assignment share the loader's lock, so a load
                    // cannot slip in between them.
                    synchronized (loader) {
                        FileIO.checkState("Cannot set libraries after loading", !loader.loaded);
                        loader.libraryNames = libraries;
                    }
                    result = FfmpegLibrary.d();
                } catch (Throwable th) {
                    result = ErrorLogger.wrapFailure(th);
                }
                Throwable error = ResultSupport.exceptionOrNull(result);
                if (error != null) {
                    String simpleName = error.getClass().getSimpleName();
                    String message = error.getMessage();
                    // An UnsatisfiedLinkError with a null message, for example, is stored as
                    // "UnsatisfiedLinkError: ", passed through StringSearch.truncate with a limit
                    // of 120.
                    FfmpegLibs.loadedVersion = StringSearch.truncate(simpleName + ": " + (message != null ? message : ""), 120);
                }
                Boolean loaded = (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
                // Only a null loadedVersion is filled, so an error text from above or from an
                // earlier call is kept.
                if (!loaded && FfmpegLibs.loadedVersion == null) {
                    FfmpegLibs.loadedVersion = "no carg\u00f3 libffmpegJNI";
                }
                return loaded;
        }
    }
}
