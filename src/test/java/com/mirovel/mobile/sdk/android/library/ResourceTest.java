/*
 * Calls a greeting resource through GreetingHelper and checks how token problems and server errors
 * map onto resource and token handler outcomes. A missing or refused user token leads to a sign-in
 * or PIN prompt and a repeat of the call, while other failures go to the handler.
 * Client-credential tokens and the adapter from token outcomes to resource outcomes are exercised
 * directly.
 */
package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.PIN;
import static com.mirovel.example.MirovelExample.SCOPES;
import static com.mirovel.example.MirovelExample.answerDialog;
import static com.mirovel.example.MirovelExample.signInInBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.mirovel.example.GreetingHelper;
import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceTokenRequestHandler;

import org.junit.Test;

import unnamed.ServiceContainer;

public class ResourceTest extends SdkTestBase {

    /**
     * The success outcome carries the JSON body the stub returns for the name "Ana".
     */
    private static final String GREETING = "resourceCallSuccess[{\"greeting\":\"Hello, Ana\"}]";

    @Test
    public void aCallWithoutATokenAuthorizesFirst() throws Exception {
        final Outcomes outcomes = new Outcomes();
        new GreetingHelper(client).performResourceAction(outcomes.as(MirovelResourceHandler.class), SCOPES, "Ana");
        // No token exists yet, so the call first goes through the full browser sign-in and a new
        // PIN.
        signInInBrowser(activity, stub);
        answerDialog(PIN, true);
        assertEquals(GREETING, outcomes.next());
    }

    @Test
    public void anInvalidTokenReauthorizesAndRepeatsWhileOtherFailuresAreReported() throws Exception {
        signIn();
        final Outcomes outcomes = new Outcomes();
        final GreetingHelper greetings = new GreetingHelper(client);
        // The stub now refuses the current access token; after one PIN prompt the same call is
        // repeated and succeeds.
        stub.expireAccessTokens();
        greetings.performResourceAction(outcomes.as(MirovelResourceHandler.class), SCOPES, "Ana");
        answerDialog(PIN, true);
        assertEquals(GREETING, outcomes.next());

        // An empty name comes back as a bad request.
        greetings.performResourceAction(outcomes.as(MirovelResourceHandler.class), SCOPES, "");
        assertEquals("resourceCallBadRequest", outcomes.next());
        // A 401 whose error is not a token challenge is reported as a plain error instead of
        // starting a reauthorization.
        stub.failNext("/api/greeting", 401, "no_challenge");
        greetings.performResourceAction(outcomes.as(MirovelResourceHandler.class), SCOPES, "Ana");
        assertEquals("resourceCallError", outcomes.next());
    }

    @Test
    public void clientTokensAndTheirErrorsReachTheHandler() {
        final Outcomes outcomes = new Outcomes();
        final MirovelTokenRequestHandler handler = outcomes.as(MirovelTokenRequestHandler.class);
        ServiceContainer.getAuthenticationHelper().requestClientToken("client_credentials", SCOPES, handler);
        assertEquals("requestSuccess", outcomes.next());
        assertNotNull(ServiceContainer.getAuthenticationHelper().getClientAccessToken());

        // Each row holds the HTTP status, the stub's error code and the expected handler call;
        // server_error falls to the generic requestError for both a 400 and a 503.
        final String[][] answers = {{"400", "invalid_request", "requestErrorInvalidRequest"},
                {"400", "invalid_scope", "requestErrorInvalidScope"}, {"401", "invalid_client", "requestErrorNotAuthenticated"},
                {"400", "server_error", "requestError"}, {"503", "server_error", "requestError"}};
        for (final String[] answer : answers) {
            stub.failNext("/oauth/token", Integer.parseInt(answer[0]), answer[1]);
            ServiceContainer.getAuthenticationHelper().requestClientToken("client_credentials", SCOPES, handler);
            assertEquals(answer[2], outcomes.next());
        }
    }

    @Test
    public void tokenOutcomesMapOntoTheResourceHandler() {
        final Outcomes outcomes = new Outcomes();
        final ResourceTokenRequestHandler<MirovelResourceHandler<?>> mapping =
                new ResourceTokenRequestHandler<>(outcomes.as(MirovelResourceHandler.class));
        mapping.requestError();
        mapping.requestErrorInvalidRequest();
        mapping.requestErrorNotAuthenticated();
        mapping.requestErrorNotAuthenticated();
        // The four calls must leave exactly these three entries, in this order.
        assertEquals("[resourceCallErrorAuthenticationFailed, resourceCallBadRequest, getUnauthorizedClient]",
                outcomes.calls.toString());
        // Invalid grant has no resource outcome, so the adapter throws.
        assertThrows(UnsupportedOperationException.class, () -> mapping.requestErrorInvalidGrant(1));
    }
}
