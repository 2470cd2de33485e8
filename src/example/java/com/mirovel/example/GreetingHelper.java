/*
 * Calls the app's own greeting endpoint through the SDK's resource helper. The constructor builds
 * a Retrofit proxy from the inherited restAdapter. Each call sends the authentication header with
 * the first param as the name query and hands the trimmed body to the handler on success. Any
 * failure goes to handleFailure with the same scopes and params, which sorts it by HTTP status.
 */
package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.ResourceHelperAbstract;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * The app's own API, called through the SDK's resource helper: GET /api/greeting?name=...
 */
public final class GreetingHelper extends ResourceHelperAbstract<String> {

    interface GreetingApi {
        @GET("/api/greeting")
        void greet(@Header("Authorization") String authorization, @Query("name") String name, Callback<String> callback);
    }

    private final GreetingApi api;

    public GreetingHelper(final MirovelClient client) {
        super(client, true);
        api = restAdapter.create(GreetingApi.class);
    }

    @Override
    protected void performResourceActionImpl(final MirovelResourceHandler<String> handler, final String[] scopes,
            final String... params) {
        // Callers must pass the name as the first param; with no params this line throws
        // ArrayIndexOutOfBoundsException before any request is sent.
        api.greet(getAuthenticationHeader(), params[0], new Callback<String>() {
            @Override
            public void success(final String greeting, final Response response) {
                handler.resourceCallSuccess(greeting.trim());
            }

            @Override
            public void failure(final RetrofitError error) {
                handleFailure(error, handler, scopes, params);
            }
        });
    }
}
