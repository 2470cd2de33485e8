package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.SCOPES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u1fbe;
import com.mirovel.mobile.sdk.android.library.model.AuthenticationHelper;

import org.junit.Test;

import unnamed.ServiceContainer;

public class RevokeTest extends SdkTestBase {

    @Test
    public void revokingTheUserTokenForgetsItHereAndAtTheServer() throws Exception {
        signIn();
        final String accessToken = client.getAccessToken();
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getAuxManager().revokeUserToken(ServiceContainer.getAuthService().getCredentials(),
                "access_token", outcomes.as(u1fbe.class));
        assertEquals("requestSuccess", outcomes.next());
        assertNull(client.getAccessToken());
        assertFalse(stub.isActive(accessToken));
        assertTrue(ServiceContainer.getAuxManager().hasStoredData());
    }

    @Test
    public void revokingTheClientTokensClearsTheStoreAndTheServer() throws Exception {
        signIn();
        final AuthenticationHelper tokens = ServiceContainer.getAuxManager();
        final Outcomes outcomes = new Outcomes();
        tokens.requestClientToken("client_credentials", SCOPES, outcomes.as(MirovelTokenRequestHandler.class));
        assertEquals("requestSuccess", outcomes.next());
        final String clientToken = tokens.getClientAccessToken();

        tokens.revokeClientTokens(ServiceContainer.getAuthService().getCredentials(), outcomes.as(u1fbe.class));
        assertEquals("requestSuccess", outcomes.next());
        assertNull(tokens.getClientAccessToken());
        assertFalse(tokens.hasStoredData());
        assertFalse(stub.isActive(clientToken));
    }
}
