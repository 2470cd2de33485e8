/*
 * Revokes tokens through the authentication helper and checks both the local state and the stub
 * server's view of the revoked token. Revoking the user's access token keeps the stored data,
 * while revoking client tokens empties the store.
 */
package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.SCOPES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevokeHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthenticationHelper;

import org.junit.Test;

import unnamed.ServiceContainer;

public class RevokeTest extends SdkTestBase {

    @Test
    public void revokingTheUserTokenForgetsItHereAndAtTheServer() throws Exception {
        signIn();
        // Kept before revocation so the stub can be asked about it afterwards.
        final String accessToken = client.getAccessToken();
        final Outcomes outcomes = new Outcomes();
        ServiceContainer.getAuthenticationHelper().revokeUserToken(ServiceContainer.getClientManager().getCredentials(),
                "access_token", outcomes.as(RevokeHandler.class));
        assertEquals("requestSuccess", outcomes.next());
        assertNull(client.getAccessToken());
        assertFalse(stub.isActive(accessToken));
        // Only the access token is dropped; the data stored at sign-in is still there.
        assertTrue(ServiceContainer.getAuthenticationHelper().hasStoredData());
    }

    @Test
    public void revokingTheClientTokensClearsTheStoreAndTheServer() throws Exception {
        signIn();
        final AuthenticationHelper tokens = ServiceContainer.getAuthenticationHelper();
        final Outcomes outcomes = new Outcomes();
        tokens.requestClientToken("client_credentials", SCOPES, outcomes.as(MirovelTokenRequestHandler.class));
        assertEquals("requestSuccess", outcomes.next());
        // Taken before revoking, since the helper returns null afterwards.
        final String clientToken = tokens.getClientAccessToken();

        tokens.revokeClientTokens(ServiceContainer.getClientManager().getCredentials(), outcomes.as(RevokeHandler.class));
        assertEquals("requestSuccess", outcomes.next());
        assertNull(tokens.getClientAccessToken());
        // The store also held the signed-in user's data, yet it is empty after the client tokens
        // are revoked.
        assertFalse(tokens.hasStoredData());
        assertFalse(stub.isActive(clientToken));
    }
}
