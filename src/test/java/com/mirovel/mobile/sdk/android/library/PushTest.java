/*
 * Enrolls the device before each test, then has the stub server create push transactions and hands
 * each one to the SDK as an incoming push. Each test answers the dialog the SDK shows. The result
 * is read from the stub, which records accepted or denied and counts refused PIN answers, so tests
 * wait on the server rather than on a handler.
 */
package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.PIN;
import static com.mirovel.example.MirovelExample.SCOPES;
import static com.mirovel.example.MirovelExample.answerDialog;
import static com.mirovel.example.MirovelExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.PushBridge;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ServiceContainer;

public class PushTest extends SdkTestBase {

    @Before
    public void enroll() throws Exception {
        signIn();
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getEnrollmentManager().enroll("push-1", SCOPES,
                outcomes.as(MirovelMobileAuthEnrollmentHandler.class), client);
        assertEquals("enrollmentSuccess", outcomes.next());
    }

    private String start(final boolean pinRequired) {
        // The transaction id from the stub's reply is what the bridge fetches and what the result
        // is later looked up by.
        final String id = stub.newTransaction("push-1", "Sign in?", pinRequired, 3, "Berlin").get("transaction_id");
        PushBridge.fetch(id);
        return id;
    }

    private String answer(final boolean pinRequired, final String pin, final boolean ok) {
        final String id = start(pinRequired);
        answerDialog(pin, ok);
        // The answer reaches the server asynchronously, so the stub is polled until it holds a
        // result.
        await(() -> stub.transactionResult(id) != null);
        return stub.transactionResult(id);
    }

    @Test
    public void plainConfirmation() {
        assertEquals("accepted", answer(false, null, true));
        assertEquals("denied", answer(false, null, false));
    }

    @Test
    public void pinConfirmation() {
        assertEquals("accepted", answer(true, PIN, true));
        assertEquals("denied", answer(true, null, false));
    }

    @Test
    public void wrongPinRepromptsUntilMaxAttempts() throws Exception {
        final String id = start(true);
        AlertDialog last = null;
        for (int i = 1; i <= 3; i++) {
            last = answerDialog("9999", true);
            final int refused = i;
            // Each wrong answer must be counted by the server before the next prompt is answered,
            // so the counts step through 1, 2 and 3.
            await(() -> stub.failedAnswers(id) == refused);
        }
        // The third prompt, shown after two refusals, carries "2 of 3" in its message.
        assertTrue(shadowOf(last).getMessage().toString().contains("2 of 3"));
        // Fifty rounds of looper idling with 10 ms sleeps give about half a second.
        for (int i = 0; i < 50; i++) { // time for a wrongful fourth prompt to show
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // No newer dialog exists, the third one is closed and the transaction has no result, so
        // after the limit the SDK neither prompts again nor answers.
        assertSame(last, ShadowDialog.getLatestDialog());
        assertFalse(last.isShowing());
        assertNull(stub.transactionResult(id));
        assertEquals(3, stub.failedAnswers(id));
    }
}
