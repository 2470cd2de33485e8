package com.mirovel.mobile.sdk.android.library.model;

import unnamed.ServiceContainer;

/**
 * Continues a push transaction the way AuthenticationRequestHandler.handleAuthenticationBundle
 * does after its checks. The push data's marker key is one of the SDK's hidden strings, which the
 * stub's usual name does not match, so the example and the tests start the transaction here.
 */
public final class PushBridge {

    public static void fetch(final String transactionId) {
        final AuthenticationRequestHandler interactor = ServiceContainer.getInteractor();
        interactor.service.fetchAuthenticationMessage(transactionId, ServiceContainer.getClientManager().getCredentials().getClientId(),
                new AuthenticationRequestHandler.FetchMessageCallback(interactor, transactionId));
    }
}
