/*
 * Callback contract for push enrollment; besides success and general errors, it tells apart a
 * device or a user that is already enrolled.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of the enrollment for push authentication.
 */
public interface MirovelMobileAuthEnrollmentHandler {

    void enrollmentSuccess();

    void enrollmentError();

    void enrollmentInvalidRequest();

    void enrollmentInvalidClientCredentials();

    void enrollmentDeviceAlreadyEnrolled();

    void enrollmentUserAlreadyEnrolled();
}
