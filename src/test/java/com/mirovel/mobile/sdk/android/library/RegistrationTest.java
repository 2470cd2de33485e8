/*
 * Registers the client through the OCRA exchange with the stub server and checks what persists and
 * when registration happens again. A second ClientManager built on the same activity acts as a
 * restart and reads the credentials the first one stored. The stub's forgetClients makes stored
 * credentials invalid at the server.
 */
package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.SCOPES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.mirovel.example.MirovelExample;
import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.ClientManager;

import org.junit.Test;

import unnamed.ServiceContainer;

public class RegistrationTest extends SdkTestBase {

    @Test
    public void theOcraAnswerRegistersTheClientAndItsCredentialsAreKept() {
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getClientManager().registerClient(outcomes.as(ClientRegistrationHandler.class));
        assertEquals("registrationSuccess", outcomes.next());

        final ClientManager restarted = new ClientManager(ServiceContainer.getJwtHandler(),
                MirovelExample.config(stub.baseUrl()), activity);
        // Same config and context, so the stored registration is found and no new one is needed.
        assertFalse(restarted.needsRegistration());
        assertEquals(ServiceContainer.getClientManager().getCredentials().getClientSecret(), restarted.getCredentials().getClientSecret());

        final ClientManager wrongSecret = new ClientManager(ServiceContainer.getJwtHandler(),
                MirovelExample.config(stub.baseUrl()).setAppSecret("not-the-app-secret"), activity);
        wrongSecret.registerClient(outcomes.as(ClientRegistrationHandler.class));
        assertEquals("registrationError", outcomes.next());
    }

    @Test
    public void validCredentialsAreKeptRefusedOnesRegisterAgainUntilTheLoopGuardStops() {
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getClientManager().registerClient(outcomes.as(ClientRegistrationHandler.class));
        assertEquals("registrationSuccess", outcomes.next());
        final String clientId = ServiceContainer.getClientManager().getCredentials().getClientId();
        client.authorize(SCOPES, outcomes.as(MirovelAuthorizationHandler.class));
        for (int attempt = 0; attempt < 5; attempt++) {
            // Each start validates the credentials, then opens the browser.
            MirovelExample.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertNotNull(shadowOf(activity).getNextStartedActivity());
            // Only the first round keeps the original client id; from then on the server has
            // forgotten the client, so the SDK registers again and gets a different id.
            assertEquals(attempt == 0, clientId.equals(ServiceContainer.getClientManager().getCredentials().getClientId()));
            stub.forgetClients();
            client.authorize(SCOPES, outcomes.as(MirovelAuthorizationHandler.class));
        }
        // After five forced re-registrations the sixth authorize reports authorizationError, the
        // guard stopping the registration loop.
        assertEquals("authorizationError", outcomes.next());
    }
}
