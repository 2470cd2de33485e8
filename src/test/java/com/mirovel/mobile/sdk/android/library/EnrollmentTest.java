/*
 * Enrolls the signed-in device under the push id "push-1" through the enrollment manager, then
 * checks success, error reporting and sign-in on demand. A helper starts enrollment with a
 * recording handler and returns the recorder so each test can read the outcome. Failures are
 * injected into the stub server's enrollment endpoints one at a time.
 */
package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.PIN;
import static com.mirovel.example.MirovelExample.SCOPES;
import static com.mirovel.example.MirovelExample.answerDialog;
import static com.mirovel.example.MirovelExample.signInInBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;

import java.util.List;

import org.junit.Test;

import unnamed.ServiceContainer;

public class EnrollmentTest extends SdkTestBase {

    private Outcomes enroll() {
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getEnrollmentManager().enroll("push-1", SCOPES,
                outcomes.as(MirovelMobileAuthEnrollmentHandler.class), client);
        return outcomes;
    }

    @Test
    public void enrollsAndKeepsKeyPair() throws Exception {
        signIn();
        assertEquals("enrollmentSuccess", enroll().next());
        assertNotNull(ServiceContainer.getEnrollmentManager().loadKeyPair());
        stub.newTransaction("push-1", "m", false, 3, null); // throws unless the server knows the device
    }

    // Init 5xx (no body parsed), init 400, public key 400, acknowledge 400: one error callback each.
    @Test
    public void failedStepReportsOneError() throws Exception {
        signIn();
        final Object[][] failures = {{"init", 503}, {"init", 400}, {"publickey", 400}, {"acknowledge", 400}};
        for (final Object[] failure : failures) {
            // Each failure is queued for the next request to that path only, so every round
            // enrolls afresh with a single broken step.
            stub.failNext("/oauth/enrollment/" + failure[0], (Integer) failure[1], "invalid_request");
            final Outcomes outcomes = enroll();
            outcomes.next();
            // Comparing the whole call list, not just next(), also catches a second callback after
            // the error; the step name is the assertion message.
            assertEquals(failure[0].toString(), List.of("enrollmentError"), outcomes.calls);
        }
        // With no failure left queued, a final enrollment succeeds, so the failed rounds do not
        // block a later attempt.
        assertEquals("enrollmentSuccess", enroll().next());
    }

    @Test
    public void enrollWithoutUserTokenSignsInFirst() throws Exception {
        // Enrollment starts before any sign-in, and its outcome arrives only after the browser
        // sign-in and the new PIN below.
        final Outcomes outcomes = enroll();
        signInInBrowser(activity, stub); // waits for the browser intent
        answerDialog(PIN, true);
        assertEquals("enrollmentSuccess", outcomes.next());
    }
}
