/*
 * Lets an authorization run on behalf of a resource call. Each authorization error is forwarded to
 * a ResourceTokenRequestHandler built around the resource handler, so that class's token-outcome
 * mapping decides what the resource handler finally hears. authorizationErrorInvalidState has no
 * token counterpart and is sent as requestError.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Passes authorization outcomes to a resource handler, the way ResourceTokenRequestHandler passes
 * token outcomes. Success is left to the subclass.
 */
public abstract class ResourceAuthorizationHandler<H extends MirovelErrorResourceHandler> implements MirovelAuthorizationHandler {

    private final ResourceTokenRequestHandler<H> outcomes;

    public ResourceAuthorizationHandler(final H resourceHandler) {
        // Each instance builds its own wrapper, and the resource handler is kept only through it,
        // so every error path goes through the same mapping.
        this.outcomes = new ResourceTokenRequestHandler<>(resourceHandler);
    }

    @Override
    public void authorizationError() {
        outcomes.requestError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        outcomes.requestErrorInvalidRequest();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        outcomes.requestErrorNotAuthenticated();
    }

    @Override
    public void authorizationErrorInvalidGrant(final int pinAttemptsLeft) {
        outcomes.requestErrorInvalidGrant(pinAttemptsLeft);
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        outcomes.requestErrorTooManyPinFailures();
    }

    @Override
    public void authorizationErrorUnauthorizedClient() {
        outcomes.requestErrorUnauthorizedClient();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        outcomes.requestErrorInvalidScope();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        outcomes.requestErrorInvalidGrantType();
    }

    @Override
    public void authorizationErrorInvalidState() {
        outcomes.requestError();
    }
}
