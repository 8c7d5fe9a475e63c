package app.network;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds a ready Authorization header value to every request. Equal by header value, so a client
 * builder can tell whether the same header is already added.
 */
public class AuthInterceptor implements Interceptor {
    private final String headerValue;

    public AuthInterceptor(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Authorization", headerValue).build());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AuthInterceptor && Objects.equals(headerValue, ((AuthInterceptor) other).headerValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(headerValue);
    }
}
