/*
 * Runs the SDK end to end under Robolectric against a local stub server, from client registration
 * through a confirmed push transaction. The static helpers play the user and the platform: they
 * pump the main looper, answer dialogs, follow the browser intent through the stub and pack push
 * data. Each step passes an Outcomes proxy as its handler and blocks in next() until the SDK calls
 * it, so the steps run strictly in order.
 */
package com.mirovel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.R;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.PushBridge;
import com.mirovel.stub.StubServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ServiceContainer;

/**
 * The SDK's main path, as an app runs it, against the stub server in stubs/. Run it with
 * {@code mvn -q test -Dtest=MirovelExample}; it prints what each step returned.
 */
@RunWith(RobolectricTestRunner.class)
public class MirovelExample {

    public static final String APP_SECRET = "example-app-secret";
    public static final String[] SCOPES = {"profile"};
    public static final String PIN = "1234";

    /**
     * Both base URLs point at the stub, so every SDK request goes there. The app secret matches
     * the one run starts the stub with. The app scheme is what shouldIgnore compares a redirect's
     * scheme against. setGetIdToken(true) makes initAuthorization add one extra scope.
     */
    public static MirovelClientConfigModel config(final String baseUrl) {
        return new MirovelClientConfigModel()
                .setBaseUrl(baseUrl)
                .setResourceBaseUrl(baseUrl)
                .setAppPlatform("android")
                .setAppIdentifier("com.mirovel.example")
                .setAppVersion("1.0")
                .setHttpClientTimeout(10000)
                .setCertificatePinningKeyStore(R.raw.mirovel_keystore)
                .setKeyStoreHash("A9EF67E1707BABBA82A5C4BEF800F9758A0345021452DCBBD4739AD1A6EAB3C7")
                .setMaxPinFailures(3)
                .setAppSecret(APP_SECRET)
                .setDeviceName("Example phone")
                .setAppScheme("mirovelexample")
                .setGetIdToken(true);
    }

    // Runs the main looper, where the SDK's callbacks arrive, until done holds.
    public static void await(final BooleanSupplier done) {
        // The 20-second deadline turns a callback that never arrives into a failed run instead of
        // a hang.
        final long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the SDK");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Waits for a dialog the SDK shows, then types the PIN (if any) and presses OK or Cancel.
    public static AlertDialog answerDialog(final String pin, final boolean ok) {
        // getLatestDialog can still return an earlier, dismissed dialog, so isShowing is checked
        // too.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null pin skips typing, as for the push confirmation; otherwise the dialog must have an
        // EditText with id android.R.id.edit.
        if (pin != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(pin);
        }
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    // Plays the browser: opens the authorize URL the SDK started and hands the redirect back.
    public static Uri signInInBrowser(final Activity activity, final StubServer stub) throws Exception {
        // MirovelClient.initAuthorization calls startActivity, which Robolectric records instead
        // of launching, so the started intent is waited for and taken here.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        final Uri redirect = Uri.parse(stub.browse(browser.getDataString()));
        if (!ServiceContainer.getAuthorizationManager().shouldIgnore(redirect)) {
            ServiceContainer.getAuthorizationManager().handleRedirect(redirect);
        }
        return redirect;
    }

    public static Bundle push(final Map<String, String> data) {
        final Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        return bundle;
    }

    @Test
    public void run() throws Exception {
        final StubServer stub = StubServer.start(APP_SECRET);
        try {
            System.out.println("Stub server: " + stub.baseUrl());
            final Activity activity = Robolectric.setupActivity(Activity.class);
            // Constructing the client sets up the HTTP client, the ServiceContainer services and
            // the dialog context, so it must come before every ServiceContainer call below.
            final MirovelClient client = new MirovelClient(activity, config(stub.baseUrl()));

            final Outcomes registration = new Outcomes();
            ServiceContainer.getClientManager().registerClient(registration.as(ClientRegistrationHandler.class));
            System.out.println("1. Client registration: " + registration.next());

            final Outcomes signIn = new Outcomes();
            // With no token stored yet, authorize takes the validation or registration path, which
            // ends by opening the authorize URL that signInInBrowser picks up.
            client.authorize(SCOPES, signIn.as(MirovelAuthorizationHandler.class));
            signInInBrowser(activity, stub);
            System.out.println("2. Sign-in: the browser approved and the SDK took the redirect");
            // After the code exchange, finishAuthorization shows the create-PIN dialog, and
            // success is reported only once the PIN is stored, so signIn.next() comes after this;
            // 1234 passes the four-digit check.
            answerDialog(PIN, true);
            System.out.println("3. New PIN " + PIN + ": " + signIn.next() + ", access token present: "
                    + (client.getAccessToken() != null));

            final Outcomes greeting = new Outcomes();
            // The last argument becomes params[0], the name query of the greeting call.
            new GreetingHelper(client).performResourceAction(greeting.as(MirovelResourceHandler.class), SCOPES, "Ana");
            System.out.println("4. Resource call: " + greeting.next());

            final Outcomes pinLogin = new Outcomes();
            // With a token now stored, authorize takes the current-PIN branch, so no browser step
            // is needed and the same PIN unlocks the stored token.
            client.reauthorize(SCOPES, pinLogin.as(MirovelAuthorizationHandler.class));
            answerDialog(PIN, true);
            System.out.println("5. PIN login: " + pinLogin.next());

            final Outcomes enrollment = new Outcomes();
            ServiceContainer.getEnrollmentManager().enroll("push-token-1", SCOPES,
                    enrollment.as(MirovelMobileAuthEnrollmentHandler.class), client);
            System.out.println("6. Enrollment: " + enrollment.next());

            final Map<String, String> data = stub.newTransaction("push-token-1", "Sign in on the web?", false, 3, "Berlin");
            // The bundle goes through the SDK's own entry point, but the transaction itself is
            // continued by its id through PushBridge.fetch below.
            ServiceContainer.getInteractor().handleAuthenticationBundle(push(data));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("7. Push message handed to the SDK, dialog shown: " + (ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()) + " (its marker key is hidden; see README)");
            PushBridge.fetch(data.get("transaction_id"));
            // The confirmation dialog has no PIN field, so null skips typing and OK confirms.
            answerDialog(null, true);
            // The answer lands in the stub, so the wait polls the stub for the transaction's
            // result.
            await(() -> stub.transactionResult(data.get("transaction_id")) != null);
            System.out.println("8. Push transaction, confirmed in the dialog: " + stub.transactionResult(data.get("transaction_id")));
        } finally {
            stub.stop();
        }
    }
}
