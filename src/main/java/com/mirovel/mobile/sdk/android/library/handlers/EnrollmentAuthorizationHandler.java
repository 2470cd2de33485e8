/*
 * Lets an authorization run on behalf of a push enrollment by folding the nine authorization
 * errors into three enrollment outcomes. Not authenticated and unauthorized client become
 * enrollmentInvalidClientCredentials. Invalid request, scope and grant type become
 * enrollmentInvalidRequest. The general error, both PIN failures and an invalid state become
 * enrollmentError.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Passes authorization errors to an enrollment handler. Success is left to the subclass.
 */
public abstract class EnrollmentAuthorizationHandler implements MirovelAuthorizationHandler {

    private final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

    public EnrollmentAuthorizationHandler(final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        this.enrollmentHandler = enrollmentHandler;
    }

    @Override
    public void authorizationError() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        enrollmentHandler.enrollmentInvalidRequest();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        enrollmentHandler.enrollmentInvalidClientCredentials();
    }

    @Override
    public void authorizationErrorInvalidGrant(final int pinAttemptsLeft) {
        // pinAttemptsLeft is dropped because no enrollment outcome carries it, so a wrong PIN
        // reaches the enrollment handler as a plain error.
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorUnauthorizedClient() {
        enrollmentHandler.enrollmentInvalidClientCredentials();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        enrollmentHandler.enrollmentInvalidRequest();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        enrollmentHandler.enrollmentInvalidRequest();
    }

    @Override
    public void authorizationErrorInvalidState() {
        enrollmentHandler.enrollmentError();
    }
}
