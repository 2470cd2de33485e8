package com.mirovel.mobile.sdk.android.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import unnamed.HttpClientProvider;
import unnamed.ServiceContainer;

/**
 * The start of the SDK: sets up the pinned HTTPS client and the services, and opens the authorize
 * URL in the browser.
 */
public class MirovelClient implements AuthorizationInitializer {

    private final Context context;
    private final MirovelClientConfigModel config;

    public MirovelClient(final Context context, final MirovelClientConfigModel config) {
        this.context = context;
        this.config = config;
        HttpClientProvider.init(context.getResources(), config);
        ServiceContainer.init(config, context);
        DialogProvider.getInstance().setContext(context);
    }

    public MirovelClientConfigModel getConfig() {
        return config;
    }

    public String getAccessToken() {
        return ServiceContainer.getAuthenticationHelper().getAccessToken();
    }

    public void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
        ServiceContainer.getAuthorizationManager().authorize(scopes, authorizationHandler, this);
    }

    // Authorizes again after the server refused the access token: with a stored token this is a
    // PIN login.
    public void reauthorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler) {
        authorize(scopes, authorizationHandler);
    }

    @Override
    public void initAuthorization(final String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
