package com.mirovel.mobile.sdk.android.library.helpers;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

import unnamed.HttpClientProvider;
import unnamed.ServiceContainer;
import unnamed.StringConverter;

/**
 * Base of the app's resource helpers: a RestAdapter on the resource base URL, and the mapping of a
 * failed resource call.
 */
public abstract class GeneralResourceHelperAbstract<H extends MirovelResourceHandler<?>> {

    protected final MirovelClient mirovelClient;

    protected final RestAdapter restAdapter;

    public GeneralResourceHelperAbstract(final MirovelClient mirovelClient) {
        this(mirovelClient, new GsonConverter(new Gson()));
    }

    public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean asString) {
        this(mirovelClient, asString ? new StringConverter() : new GsonConverter(new Gson()));
    }

    public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
        this.mirovelClient = mirovelClient;
        this.restAdapter = ServiceContainer.createRestAdapter(mirovelClient.getConfig(), HttpClientProvider.getClient(), converter);
    }

    public abstract void performResourceAction(H resourceHandler, String[] scopes, String... params);

    // The app's call of its own API; a failure goes to handleFailure.
    protected abstract void performResourceActionImpl(H resourceHandler, String[] scopes, String... params);

    abstract void handleError(RetrofitError error, H resourceHandler, String[] scopes, String[] params);

    abstract void handleBadRequest(H resourceHandler);

    // 401 may re-authorize and repeat the call, 400 is a bad request, anything else an error.
    protected final void handleFailure(final RetrofitError error, final H resourceHandler, final String[] scopes,
            final String... params) {
        final int status = error.getResponse() == null ? 0 : error.getResponse().getStatus();
        if (status == 401) {
            handleError(error, resourceHandler, scopes, params);
        } else if (status == 400) {
            handleBadRequest(resourceHandler);
        } else {
            resourceHandler.resourceCallError();
        }
    }
}
