package callbacks;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Outcome of a call queued through ApiCallHelper.enqueueWithListener. Every HTTP response, good or
 * bad, arrives in onResponse together with the error body text; only transport failures arrive in
 * onFailure.
 */
public interface ApiCallback<T> {
    /**
     * @param errorBody the response's error body as text, or null when there is none
     */
    void onResponse(Call<T> call, Response<T> response, String errorBody);

    void onFailure(Call<T> call, Throwable t);
}
