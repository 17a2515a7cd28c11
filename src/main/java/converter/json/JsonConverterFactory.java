/*
 * Supplies Retrofit with converters built from one shared Gson instance. For each request or
 * response type it fetches Gson's TypeAdapter. It wraps response adapters in EventLogger with the
 * value 10, and request adapters in JsonRequestBodyConverter.
 */
package converter.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import logging.EventLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class JsonConverterFactory extends Converter.Factory {

    public final Gson gson;

    public JsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override public Converter<ResponseBody, ?> responseBodyConverter(Type type,
            Annotation[] annotations, Retrofit retrofit) {
        // A converter is always returned, never null, so Retrofit uses this factory for every type
        // that reaches it.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new EventLogger(gson, 10, adapter);
    }

    @Override public Converter<?, RequestBody> requestBodyConverter(Type type,
            Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonRequestBodyConverter<>(gson, adapter);
    }
}
