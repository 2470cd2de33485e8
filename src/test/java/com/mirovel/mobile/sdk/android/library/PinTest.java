/*
 * Drives PIN logins and a PIN change against a signed-in client and reads each outcome string. A
 * wrong PIN reports the attempts left in brackets, and a right PIN resets that count. The third
 * wrong PIN in a row wipes the stored data.
 */
package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.PIN;
import static com.mirovel.example.MirovelExample.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler;

import org.junit.Test;

import unnamed.ServiceContainer;

public class PinTest extends SdkTestBase {

    @Test
    public void wrongPinsCountDownUntilTheStoreIsWipedAndTheRightPinResetsTheCount() throws Exception {
        signIn();
        assertEquals("authorizationErrorInvalidGrant[2]", pinLogin("9999"));
        assertEquals("authorizationSuccess", pinLogin(PIN));
        // The count starts again at 2 here, not 1, because the successful login just before reset
        // it.
        assertEquals("authorizationErrorInvalidGrant[2]", pinLogin("9999"));
        assertEquals("authorizationErrorInvalidGrant[1]", pinLogin("9999"));
        assertEquals("authorizationErrorTooManyPinFailures", pinLogin("9999"));
        assertFalse(ServiceContainer.getAuthenticationHelper().hasStoredData());
    }

    @Test
    public void aChangedPinReplacesTheOldOne() throws Exception {
        signIn();
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getAuthorizationManager().setHandler(outcomes.as(PinChangeHandler.class));
        // The first prompt takes the current PIN; the later ones take the new PIN.
        answerDialog(PIN, true);
        answerDialog("12", true); // too short: the dialog asks again
        answerDialog("5678", true);
        assertEquals("authorizationSuccess", outcomes.next());

        // After the change the old PIN counts as a wrong one.
        assertEquals("authorizationErrorInvalidGrant[2]", pinLogin(PIN));
        assertEquals("authorizationSuccess", pinLogin("5678"));
    }
}
