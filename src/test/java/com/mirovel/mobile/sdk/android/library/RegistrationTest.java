package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.SCOPES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.mirovel.example.MirovelExample;
import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.aux;
import com.mirovel.mobile.sdk.android.library.model.ClientManager;

import org.junit.Test;

import unnamed.ServiceContainer;

public class RegistrationTest extends SdkTestBase {

    @Test
    public void theOcraAnswerRegistersTheClientAndItsCredentialsAreKept() {
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getAuthService().registerClient(outcomes.as(aux.class));
        assertEquals("registrationSuccess", outcomes.next());

        final ClientManager restarted = new ClientManager(ServiceContainer.getConfigStorage(),
                MirovelExample.config(stub.baseUrl()), activity);
        assertFalse(restarted.needsRegistration());
        assertEquals(ServiceContainer.getAuthService().getCredentials().ʼ(), restarted.getCredentials().ʼ());

        final ClientManager wrongSecret = new ClientManager(ServiceContainer.getConfigStorage(),
                MirovelExample.config(stub.baseUrl()).setAppSecret("not-the-app-secret"), activity);
        wrongSecret.registerClient(outcomes.as(aux.class));
        assertEquals("registrationError", outcomes.next());
    }

    @Test
    public void validCredentialsAreKeptRefusedOnesRegisterAgainUntilTheLoopGuardStops() {
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getAuthService().registerClient(outcomes.as(aux.class));
        assertEquals("registrationSuccess", outcomes.next());
        final String clientId = ServiceContainer.getAuthService().getCredentials().ʻ();
        client.authorize(SCOPES, outcomes.as(MirovelAuthorizationHandler.class));
        for (int attempt = 0; attempt < 5; attempt++) {
            // Each start validates the credentials, then opens the browser.
            MirovelExample.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertNotNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(attempt == 0, clientId.equals(ServiceContainer.getAuthService().getCredentials().ʻ()));
            stub.forgetClients();
            client.authorize(SCOPES, outcomes.as(MirovelAuthorizationHandler.class));
        }
        assertEquals("authorizationError", outcomes.next());
    }
}
