/*
 * Checks the first sign-in at the model level: how the id token's signature key is found in the
 * registered key set or fetched again when missing, and how the authorization redirect is filtered
 * and its errors reported. Registration stores the stub's key set in the JwtHandler. The tests
 * then rotate that key, put an extra key in front, or feed hand-built redirects straight to the
 * authorization manager.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static com.mirovel.example.MirovelExample.SCOPES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.mirovel.example.MirovelExample;
import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.SdkTestBase;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.RegistrationResponse;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Test;

import unnamed.ServiceContainer;

public class SignInTest extends SdkTestBase {

    @Test
    public void firstSignInChecksTheIdTokenWithAFreshKeyAndStoresTheTokenUnderTheNewPin() throws Exception {
        final Outcomes registration = new Outcomes();
        ServiceContainer.getClientManager().registerClient(registration.as(ClientRegistrationHandler.class));
        assertEquals("registrationSuccess", registration.next());
        // Remembered so that a later replacement of the stored set can be seen.
        final String registeredKey = ServiceContainer.getJwtHandler().findSignatureKey(null).getKeyID();

        // The id token is signed with a key the stored set lacks, so the set is fetched again.
        stub.rotateSigningKey();
        signIn();

        // The key found now differs, so the stored set was fetched again after the rotation.
        assertNotEquals(registeredKey, ServiceContainer.getJwtHandler().findSignatureKey(null).getKeyID());
        assertNotNull(client.getAccessToken());
        // The id token is not kept after the check, while the access token and the stored data
        // are.
        assertNull(ServiceContainer.getAuthenticationHelper().userToken.getIdToken());
        assertTrue(ServiceContainer.getAuthenticationHelper().hasStoredData());
    }

    @Test
    public void idTokenIsCheckedWithTheKeyItNames() throws Exception {
        final Outcomes registration = new Outcomes();
        ServiceContainer.getClientManager().registerClient(registration.as(ClientRegistrationHandler.class));
        assertEquals("registrationSuccess", registration.next());
        final JwtHandler jwtHandler = ServiceContainer.getJwtHandler();
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final JWK otherKey = new RSAKey.Builder((RSAPublicKey) generator.generateKeyPair().getPublic())
                .keyUse(KeyUse.SIGNATURE).keyID("other").build();
        // The stub's key comes second, so a check with the first key would fetch the set again.
        jwtHandler.saveRegistration(new RegistrationResponse(null, null,
                new JWKSet(Arrays.asList(otherKey, jwtHandler.findSignatureKey(null))).toString()));

        signIn();

        // Both keys are still stored, so no fetch replaced the set saved above.
        assertEquals(2, JWKSet.parse(jwtHandler.loadClient().getJwks()).getKeys().size());
    }

    @Test
    public void eachBadRedirectEndsTheFlowWithItsOwnError() throws Exception {
        final Outcomes outcomes = new Outcomes();
        // Only the browser step runs here; the redirect is then fed back by hand in several
        // altered forms.
        client.authorize(SCOPES, outcomes.as(MirovelAuthorizationHandler.class));
        MirovelExample.await(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        // stub.browse plays the sign-in page for the started intent's URL and returns the redirect
        // URI it would send.
        final Uri redirect = Uri.parse(stub.browse(
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getDataString()));
        final AuthorizationManager tokenManager = ServiceContainer.getAuthorizationManager();
        // The query is cleared, so each built redirect carries only the parameters added to it.
        final Uri.Builder base = redirect.buildUpon().clearQuery();
        final String state = redirect.getQueryParameter("state");

        // A null URI, one with no host and one on another host are ignored; the real redirect is
        // not.
        assertTrue(tokenManager.shouldIgnore(null));
        assertTrue(tokenManager.shouldIgnore(Uri.parse(redirect.getScheme() + ":no-host")));
        assertTrue(tokenManager.shouldIgnore(Uri.parse("https://elsewhere/" + redirect.getHost())));
        assertFalse(tokenManager.shouldIgnore(redirect));

        // The code is genuine but the state is unknown, which is reported as an invalid state.
        tokenManager.handleRedirect(base.build().buildUpon().appendQueryParameter("state", "stale")
                .appendQueryParameter("code", redirect.getQueryParameter("code")).build());
        assertEquals("authorizationErrorInvalidState", outcomes.next());
        tokenManager.handleRedirect(redirectWith(base, state, "error", "invalid_scope"));
        assertEquals("authorizationErrorInvalidScope", outcomes.next());
        tokenManager.handleRedirect(redirectWith(base, state, "error", "invalid_request"));
        assertEquals("authorizationErrorInvalidRequest", outcomes.next());
        // access_denied has no error of its own and falls to the generic authorizationError.
        tokenManager.handleRedirect(redirectWith(base, state, "error", "access_denied"));
        assertEquals("authorizationError", outcomes.next());
        // An empty code also fails with the generic error.
        tokenManager.handleRedirect(redirectWith(base, state, "code", ""));
        assertEquals("authorizationError", outcomes.next());
        // None of the altered redirects yielded a token.
        assertNull(client.getAccessToken());
    }

    private static Uri redirectWith(final Uri.Builder base, final String state, final String name, final String value) {
        // Rebuilds from the bare base each time, so parameters from an earlier call never carry
        // into the next.
        return base.build().buildUpon().appendQueryParameter("state", state).appendQueryParameter(name, value).build();
    }
}
