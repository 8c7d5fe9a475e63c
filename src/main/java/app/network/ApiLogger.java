package app.network;

import com.eltator.sase.utils.AppLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter factory for String bodies: responses are read as text (and logged at level
 * 3), String request bodies are sent as text/plain UTF-8. Other types are left to other factories.
 */
public class ApiLogger extends Converter.Factory {
    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    public static ApiLogger createConverterFactory() {
        return new ApiLogger();
    }

    public static ApiLogger create() {
        return createConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type != String.class) {
            return null;
        }
        return (Converter<ResponseBody, String>) body -> {
            String text = body.string();
            AppLogger.debugAtLevel3("ApiLogger", "Response: " + text);
            return text;
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type != String.class) {
            return null;
        }
        return (Converter<String, RequestBody>) text -> RequestBody.create(text, TEXT);
    }
}
