package com.mirovel.mobile.sdk.android.library;

import static com.mirovel.example.MirovelExample.PIN;
import static com.mirovel.example.MirovelExample.SCOPES;
import static com.mirovel.example.MirovelExample.answerDialog;
import static com.mirovel.example.MirovelExample.signInInBrowser;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mirovel.example.MirovelExample;
import com.mirovel.example.Outcomes;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.HttpClientProvider;
import unnamed.ServiceContainer;

/**
 * Starts the stub server and the SDK on an Activity for each test, as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected StubServer stub;
    protected Activity activity;
    protected MirovelClient client;

    // The SDK keeps one instance of each per process; each start in a test is a new process for it.
    protected static void resetSdk() throws Exception {
        for (final Class<?> type : new Class<?>[] {ServiceContainer.class, HttpClientProvider.class, DialogProvider.class}) {
            final java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void startClient() throws Exception {
        resetSdk();
        stub = StubServer.start(MirovelExample.APP_SECRET);
        activity = Robolectric.setupActivity(Activity.class);
        client = new MirovelClient(activity, MirovelExample.config(stub.baseUrl()));
    }

    @After
    public void stopServer() {
        stub.stop();
    }

    // The first sign-in: browser, redirect, new PIN.
    protected void signIn() throws Exception {
        final Outcomes outcomes = new Outcomes();
        client.authorize(SCOPES, outcomes.as(MirovelAuthorizationHandler.class));
        signInInBrowser(activity, stub);
        answerDialog(PIN, true);
        assertEquals("authorizationSuccess", outcomes.next());
    }

    // A PIN login with the given PIN; returns the outcome.
    protected String pinLogin(final String pin) {
        final Outcomes outcomes = new Outcomes();
        client.reauthorize(SCOPES, outcomes.as(MirovelAuthorizationHandler.class));
        answerDialog(pin, true);
        return outcomes.next();
    }
}
