/*
 * Runs the sign-in flow of an authorization-code login and the PIN steps around it. authorize
 * stores the caller's scopes, handler and initializer in fields, then chooses one of three starts:
 * register the client, ask for the current PIN, or validate the client. Registration and
 * validation callbacks schedule the browser start, which puts a fresh state value in a field
 * before the authorize URL opens. handleRedirect later checks that state, requests the user token
 * with the returned code, and finishes through the PIN dialogs and token storage. The nested
 * callback classes chain these steps through the static helpers, and the fixed strings are rebuilt
 * from a byte table by decode.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ScopeAndPinHelper;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;

import java.util.Arrays;

import unnamed.AuthorizeUrlBuilder;
import unnamed.StateGenerator;

public final class AuthorizationManager {

    /**
     * Holds the user token and the data stored under a PIN; every PIN read, save, refresh and
     * storage clear goes through it.
     */
    final AuthenticationHelper pinManager;
    final ClientManager clientManager;
    final MainThreadExecutor executor;
    final MirovelClientConfigModel configModel;
    /**
     * Kept from the last authorize call so that restartAuthorization can run the flow again
     * without new arguments.
     */
    AuthorizationInitializer authorizationInitializer;
    /**
     * Replaced by each authorize and setHandler call. Callbacks that read this field rather than a
     * captured copy report to whichever handler is current.
     */
    MirovelAuthorizationHandler authorizationHandler;
    String[] scopes;
    /**
     * Null until initAuthorization runs. While it is null, every redirect is reported as an
     * invalid state.
     */
    String state;

    public final boolean hasPin() {
        // Checks only the user token. authorize and setHandler branch on hasUserTokenOrStoredData
        // instead.
        return pinManager.hasUserToken();
    }

    public AuthorizationManager(final AuthenticationHelper pinManager, final ClientManager clientManager, final MirovelClientConfigModel configModel, final MainThreadExecutor executor) {
        this.pinManager = pinManager;
        this.clientManager = clientManager;
        this.configModel = configModel;
        this.executor = executor;
    }

    /**
     * The fields are written before any branch runs, so a second call made before the redirect
     * arrives replaces the handler that the redirect will report to.
     */
    public final void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler, final AuthorizationInitializer authorizationInitializer) {
        this.authorizationHandler = authorizationHandler;
        this.authorizationInitializer = authorizationInitializer;
        this.scopes = scopes;

        // Order matters: registration is checked first, so a client that needs it never reaches
        // the PIN or validation branches.
        if (clientManager.needsRegistration()) {
            clientManager.registerClient(new RegistrationHandler(this, scopes, authorizationHandler, authorizationInitializer));
        } else if (pinManager.hasUserTokenOrStoredData()) {
            // false marks a PIN login, not a PIN change. The flag travels through
            // CurrentPinCallback and PinReadHandler to the token refresh.
            DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinCallback(this, authorizationHandler, false));
        } else {
            // Validation decides between starting the browser directly and registering again; see
            // ValidationHandler.
            clientManager.validateClient(new ValidationHandler(this, scopes, authorizationHandler, authorizationInitializer));
        }
    }

    /**
     * The new handler replaces the stored one for all later callbacks. Work is only scheduled on
     * the executor when pinManager.hasUserTokenOrStoredData() holds.
     */
    public final void setHandler(final PinChangeHandler authorizationHandler) {
        this.authorizationHandler = authorizationHandler;
        if (pinManager.hasUserTokenOrStoredData()) {
            // Runs askCurrentPinForChange through the executor, which opens the current-PIN dialog
            // with the change flag set to true.
            executor.execute(new PinChangeStart(this, authorizationHandler));
        }
    }

    // True unless the uri is this app's redirect uri and a handler is waiting for it.
    public final boolean shouldIgnore(Uri uri) {
        // A null uri, or one without a host, is ignored. The host must match the one getRedirectUri
        // appends.
        boolean isRedirect = uri != null
                && uri.getScheme().equals(configModel.getAppScheme())
                && decode(ENCODED_DATA[5], ENCODED_DATA[65], 67).equals(uri.getHost());
        // A matching redirect is still ignored after the handler field has been cleared or was
        // never set.
        return !(isRedirect && this.authorizationHandler != null);
    }

    public final void handleRedirect(Uri uri) {
        // Reads the query parameter that must equal the state sent with the authorize URL.
        String parameter = uri.getQueryParameter(decode(ENCODED_DATA[50], ENCODED_DATA[21] - 1, (ENCODED_DATA[21] - 1) | 0x18));
        // A redirect from an older authorize URL fails this check, because initAuthorization
        // replaces the state on every start.
        if(this.state == null || !this.state.equals(parameter)) {
            this.authorizationHandler.authorizationErrorInvalidState();
            // Setting parameter to null is how each failing branch skips the token request at the
            // end.
            parameter = null;
        } else {
            // Any value of this parameter means the server refused. Two specific values map to
            // their own handler methods, and every other value maps to authorizationError.
            parameter = uri.getQueryParameter(decode(ENCODED_DATA[50], ENCODED_DATA[28], ENCODED_DATA[1]));
            if(parameter != null) {
                if(parameter.equals(decode(-ENCODED_DATA[4], ENCODED_DATA[73], ENCODED_DATA[73] << 2))) {
                    this.authorizationHandler.authorizationErrorInvalidScope();
                } else if(parameter.equals(decode(ENCODED_DATA[22], ENCODED_DATA[73], -ENCODED_DATA[3]))) {
                    this.authorizationHandler.authorizationErrorInvalidRequest();
                } else {
                    this.authorizationHandler.authorizationError();
                }

                parameter = null;
            } else {
                // Only when there is no refusal parameter is this value read. It becomes the code
                // in the token request.
                parameter = uri.getQueryParameter(decode(ENCODED_DATA[28], ENCODED_DATA[10], -ENCODED_DATA[43]));
                // Both a missing value and an empty one end in authorizationError, with no request
                // sent.
                if(parameter == null || parameter.equals("")) {
                    this.authorizationHandler.authorizationError();
                    parameter = null;
                }
            }
        }

        // Only the path where the state matched, there was no refusal, and a non-empty code was
        // found reaches the token request.
        if(parameter != null && !parameter.equals("")) {
                AuthorizationCodeRequest authorizationCodeModel = new AuthorizationCodeRequest(
                        decode(ENCODED_DATA[21] - 1, (ENCODED_DATA[21] - 1) | 0x12, ENCODED_DATA[21] - 1), this.getRedirectUri(), parameter);
                // The anonymous handler is built with the current authorizationHandler. Only its
                // success and not-authenticated cases are overridden here.
                this.pinManager.requestUserToken(authorizationCodeModel, this.clientManager.getCredentials(), new AuthorizationTokenRequestHandler(this.authorizationHandler) {
                    @Override
                    public void requestSuccess() {
                        finishAuthorization(AuthorizationManager.this);
                    }

                    @Override
                    public void requestErrorNotAuthenticated() {
                        // A token request refused as not authenticated clears storage and
                        // registers the client again.
                        restartAuthorization(AuthorizationManager.this);
                    }
                });
        }
    }

    /**
     * The last part is the same decode call that shouldIgnore compares with the host. Changing one
     * without the other makes every redirect ignored.
     */
    final String getRedirectUri() {
        return this.configModel.getAppScheme() + decode(-ENCODED_DATA[43], seed | 0x10, (seed | 0x10) - 1) + decode(ENCODED_DATA[5], ENCODED_DATA[65], 67);
    }

    static void scheduleAuthorizationStart(AuthorizationManager client, String[] scopes, MirovelAuthorizationHandler authorizationHandler, AuthorizationInitializer authorizationInitializer) {
        // The executor runs AuthorizationStart later, so the URL opens after the registration or
        // validation callback has returned.
        client.executor.execute(new AuthorizationStart(client, authorizationInitializer, scopes, authorizationHandler));
    }

    static void startAuthorizationRequest(AuthorizationManager client, String[] scopes, MirovelAuthorizationHandler authorizationHandler, AuthorizationInitializer authorizationInitializer) {
        // Registers the client even if it is already registered. On success, RegistrationHandler
        // schedules the browser start.
        client.clientManager.registerClient(new RegistrationHandler(client, scopes, authorizationHandler, authorizationInitializer));
    }

    static void initAuthorization(AuthorizationManager client, AuthorizationInitializer authorizationInitializer, String[] scopes) {
        // The new state replaces any earlier one, so only a redirect from this URL can pass the
        // check in handleRedirect.
        client.state = new StateGenerator().generate();
        String scopeParameter;
        if (client.configModel.shouldGetIdToken()) {
            // Copies the scopes into an array one slot longer and puts the extra scope last. For
            // example, {"a", "b"} becomes three entries, joined as "a b" followed by the extra
            // scope. The caller's array is left unchanged.
            String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
            extendedScopes[extendedScopes.length - 1] = decode(ENCODED_DATA[50] - 1, ENCODED_DATA[69], ENCODED_DATA[69] | 0x10);
            scopeParameter = ScopeAndPinHelper.joinScopes(extendedScopes);
        } else {
            // An empty scope array joins to an empty string.
            scopeParameter = ScopeAndPinHelper.joinScopes(scopes);
        }
        // The URL carries the code response type, the registered client id, the redirect URI from
        // getRedirectUri, the joined scopes and the new state.
        authorizationInitializer.initAuthorization(new AuthorizeUrlBuilder().setBaseUrl(client.configModel.getBaseUrl()).setCodeResponseType().setClientId(client.clientManager.getCredentials().getClientId())
                .setRedirectUri(client.getRedirectUri()).setScope(scopeParameter).setState(client.state).build());
    }

    /**
     * Passes true, so that CurrentPinCallback treats the entered PIN as the start of a change, not
     * a login.
     */
    static void askCurrentPinForChange(AuthorizationManager client, MirovelAuthorizationHandler authorizationHandler) {
        DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinCallback(client, authorizationHandler, true));
    }

    static void verifyPin(AuthorizationManager client, char[] pin, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
        AuthenticationHelper pinManager = client.pinManager;
        PinReadHandler callback = new PinReadHandler(client, pin, authorizationHandler, isChangePinRequest);
        // RefreshTokenLoader wraps the PinReadHandler. A successful read leads to
        // authenticateWithPin, and a read exception leads to authorizationError.
        pinManager.readToken(pin, new AuthenticationHelper.RefreshTokenLoader(pinManager, callback));
    }

    static void authenticateWithPin(AuthorizationManager client, char[] pin, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
        // The PIN array, the change flag and the handler go on to PinRequestCallback, which
        // receives the refresh result.
        client.pinManager.refreshUserToken(client.clientManager.getCredentials(), decode(-ENCODED_DATA[4], ENCODED_DATA[21], ENCODED_DATA[50] - 1),
                new PinRequestCallback(client, authorizationHandler, isChangePinRequest, pin, authorizationHandler));
    }

    static void processCurrentPin(AuthorizationManager client, char[] pin) {
        // The read result goes to CurrentPinCheckHandler. Only a failure has any effect there.
        client.pinManager.readToken(pin, new CurrentPinCheckHandler(client));
    }

    static void showCreatePinDialog(AuthorizationManager client) {
        DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new CreatePinCallback(client));
    }

    static void completePinLogin(AuthorizationManager client, char[] pin, MirovelAuthorizationHandler authorizationHandler) {
        // StorageHandler reports success or error to the handler passed in, not to the field.
        client.pinManager.saveToken(pin, new StorageHandler(client, authorizationHandler));
    }

    static void restartAuthorization(AuthorizationManager client) {
        // pinManager.clearStorage() runs before the retry. The retry reuses the fields set by authorize, not
        // new arguments.
        client.pinManager.clearStorage();
        String[] scopes = client.scopes;
        MirovelAuthorizationHandler authorizationHandler = client.authorizationHandler;
        AuthorizationInitializer authorizationInitializer = client.authorizationInitializer;
        // Goes straight to registration, never to validation. The outcome reaches the handler
        // stored in the field at this moment.
        client.clientManager.registerClient(new RegistrationHandler(client, scopes, authorizationHandler, authorizationInitializer));
    }

    static void finishAuthorization(AuthorizationManager client) {
        // When pinManager.hasUserTokenOrStoredData() holds, the create-PIN dialog is shown instead, and success is not
        // reported from here.
        if (client.pinManager.hasUserTokenOrStoredData()) {
            DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new CreatePinCallback(client));
            return;
        }
        // Reports to the current field value, so a handler set by setHandler after authorize gets
        // this call.
        client.authorizationHandler.authorizationSuccess();
    }

    static boolean validateNewPin(AuthorizationManager client, char[] pin) {
        // A new helper is built on each call, on the executor's Handler, so the dialog's askAgain
        // is posted there. For example, "0000" passes, while "123" (too short) and "12a4" (not all
        // digits) fail and make the dialog ask again.
        return new ScopeAndPinHelper(client.executor.getHandler()).checkNewPin(pin, DialogProvider.getInstance().getMirovelCreatePinDialog());
    }

    /**
     * Both the bytes decode reads and several of the keys its callers pass come from this table,
     * so changing one byte can change more than one string.
     */
    static final byte[] ENCODED_DATA = new byte[]{113, 28, -49, -54, -5, 6, -4, -7, -7, -4, 16, -2, -4, -16, -2, 9, -2, -7, -10, 19, -13, 1, 3, 3, -21, 11, -14, -6, 14, -16, -3, -7, -10, 19, -13, 1, 3, 3, -22, 14, -14, -3, 9, -15, -2, 1, -5, -3, 17, -21, 13, -3, 9, -11, 3, 3, -14, 9, -3, 11, -3, -14, 11, -16, 9, 7, -23, 3, 2, 4, -11, -22, -1, 10, -9, -5, 7, -19, 23, -21, 9, -8, -1, 13, -6, -14, 9, -3};
    /**
     * Mutable and static. getRedirectUri reads it, so any change alters the redirect URI and, with
     * it, the token request.
     */
    private static int seed = 41;

    // Rebuilds an obfuscated string from ENCODED_DATA.
    private static String decode(int lengthKey, int valueKey, int offsetKey) {
        byte[] data = ENCODED_DATA;
        int index = -1;
        // The first result byte is 115 - valueKey. Each later byte is the previous one, minus the
        // table byte at the next position, minus 2.
        int value = 115 - valueKey;
        // Reading starts one past 70 - offsetKey, so position must stay inside the table for the
        // whole string.
        int position = 70 - offsetKey;
        // The result holds 18 - lengthKey bytes. For example, lengthKey 16 gives two bytes: 115 -
        // valueKey, then that value minus the table byte at 71 - offsetKey, minus 2.
        int length = 18 - lengthKey;
        byte[] result = new byte[length];
        int lastIndex = length - 1;

        while(true) {
            ++index;
            // The cast keeps the low 8 bits, so a running value outside the byte range wraps
            // around.
            result[index] = (byte)value;
            if(index == lastIndex) {
                // A high byte of 0 maps each byte to one char from 0 to 255. intern returns the
                // pooled instance, so equal results share one object.
                return (new String(result, 0)).intern();
            }

            ++position;
            value = value - data[position] - 2;
        }
    }

    /**
     * Receives the client validation. Valid credentials start the authorization, invalid ones
     * register the client again, and a validation loop ends in an error.
     */
    static final class ValidationHandler implements ClientValidationHandler {

        final AuthorizationManager client;
        final String[] scopes;
        final MirovelAuthorizationHandler authorizationHandler;
        final AuthorizationInitializer authorizationInitializer;

        ValidationHandler(final AuthorizationManager client, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
               final AuthorizationInitializer authorizationInitializer) {
            this.client = client;
            this.scopes = scopes;
            this.authorizationHandler = authorizationHandler;
            this.authorizationInitializer = authorizationInitializer;
        }

        @Override
        public final void validationSuccess() {
            // Valid credentials go straight to the scheduled browser start, without registering
            // again.
            AuthorizationManager.scheduleAuthorizationStart(client, scopes, authorizationHandler, authorizationInitializer);
        }

        @Override
        public final void validationError() {
            // Invalid credentials trigger registration, and a successful registration then
            // schedules the start.
            AuthorizationManager.startAuthorizationRequest(client, scopes, authorizationHandler, authorizationInitializer);
        }

        @Override
        public final void validationLoopDetected() {
            // Ends the flow. No retry is scheduled after a loop.
            authorizationHandler.authorizationError();
        }
    }

    /**
     * Receives the new PIN. A valid one stores the token under it; the check has the dialog ask again
     * for an invalid one.
     */
    static final class CreatePinCallback implements MirovelCreatePinDialog.Callback {

        final AuthorizationManager client;

        CreatePinCallback(final AuthorizationManager client) {
            this.client = client;
        }

        @Override
        public final void pinCreated(final char[] pin) {
            // On an invalid PIN nothing happens here. The dialog's askAgain, posted by the check,
            // leads to a later pinCreated call.
            if (AuthorizationManager.validateNewPin(client, pin)) {
                // Reads the handler field when the PIN arrives, not when the callback was created.
                AuthorizationManager.completePinLogin(client, pin, client.authorizationHandler);
            }
        }
    }

    /**
     * Receives the storage of the token under the PIN, the last step of an authorization.
     */
    static final class StorageHandler implements TokenStorageHandler {

        /**
         * Captured at construction, so a later setHandler does not change where this storage
         * result goes.
         */
        final MirovelAuthorizationHandler authorizationHandler;

        StorageHandler(final AuthorizationManager client, final MirovelAuthorizationHandler authorizationHandler) {
            this.authorizationHandler = authorizationHandler;
        }

        @Override
        public final void storageSuccess() {
            authorizationHandler.authorizationSuccess();
        }

        @Override
        public final void storageError() {
            authorizationHandler.authorizationError();
        }
    }

    /**
     * Receives the client registration. A registered client starts the authorization.
     */
    static final class RegistrationHandler implements ClientRegistrationHandler {

        final AuthorizationManager client;
        final String[] scopes;
        final MirovelAuthorizationHandler authorizationHandler;
        final AuthorizationInitializer authorizationInitializer;

        RegistrationHandler(final AuthorizationManager client, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
               final AuthorizationInitializer authorizationInitializer) {
            this.client = client;
            this.scopes = scopes;
            this.authorizationHandler = authorizationHandler;
            this.authorizationInitializer = authorizationInitializer;
        }

        @Override
        public final void registrationSuccess() {
            // The start goes through the executor, as it does after a successful validation.
            AuthorizationManager.scheduleAuthorizationStart(client, scopes, authorizationHandler, authorizationInitializer);
        }

        @Override
        public final void registrationError() {
            // A failed registration ends the flow with authorizationError, with no retry.
            authorizationHandler.authorizationError();
        }
    }

    /**
     * Opens the authorize URL on the main thread. The handler waits in the client for the redirect.
     */
    static final class AuthorizationStart implements Runnable {

        final AuthorizationManager client;
        final AuthorizationInitializer authorizationInitializer;
        final String[] scopes;

        AuthorizationStart(final AuthorizationManager client, final AuthorizationInitializer authorizationInitializer, final String[] scopes,
               final MirovelAuthorizationHandler authorizationHandler) {
            this.client = client;
            this.authorizationInitializer = authorizationInitializer;
            this.scopes = scopes;
        }

        @Override
        public final void run() {
            // Each run creates a new state and opens a new authorize URL.
            AuthorizationManager.initAuthorization(client, authorizationInitializer, scopes);
        }
    }

    /**
     * Asks for the current PIN on the main thread, to start a PIN change.
     */
    static final class PinChangeStart implements Runnable {

        final AuthorizationManager client;
        final PinChangeHandler authorizationHandler;

        PinChangeStart(final AuthorizationManager client, final PinChangeHandler authorizationHandler) {
            this.client = client;
            this.authorizationHandler = authorizationHandler;
        }

        @Override
        public final void run() {
            // Passes the handler given to setHandler, which is also the one stored in the field.
            AuthorizationManager.askCurrentPinForChange(client, authorizationHandler);
        }
    }

    /**
     * Receives the current PIN, for a PIN login or a PIN change. A cancelled dialog ends in an error.
     */
    static final class CurrentPinCallback implements MirovelCurrentPinDialog.Callback {

        final AuthorizationManager client;
        final MirovelAuthorizationHandler authorizationHandler;
        final boolean isChangePinRequest;

        CurrentPinCallback(final AuthorizationManager client, final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
            this.client = client;
            this.authorizationHandler = authorizationHandler;
            this.isChangePinRequest = isChangePinRequest;
        }

        @Override
        public final void pinEntered(final char[] pin) {
            // The flag set by whoever opened the dialog travels unchanged into verifyPin.
            AuthorizationManager.verifyPin(client, pin, authorizationHandler, isChangePinRequest);
        }

        @Override
        public final void cancelled() {
            // A cancelled dialog reports an error whether the PIN was for a login or a change.
            authorizationHandler.authorizationError();
        }
    }

    /**
     * Receives the token read under the PIN, now in memory, and refreshes it with the server.
     */
    static final class PinReadHandler implements TokenReadHandler {

        final AuthorizationManager client;
        /**
         * Held until the read succeeds, then passed to authenticateWithPin together with the
         * change flag.
         */
        final char[] pin;
        final MirovelAuthorizationHandler authorizationHandler;
        final boolean isChangePinRequest;

        PinReadHandler(final AuthorizationManager client, final char[] pin, final MirovelAuthorizationHandler authorizationHandler,
               final boolean isChangePinRequest) {
            this.client = client;
            this.pin = pin;
            this.authorizationHandler = authorizationHandler;
            this.isChangePinRequest = isChangePinRequest;
        }

        @Override
        public final void readSuccess(final String refreshToken) {
            // Moves on to the server refresh, using the PIN and flag stored when this handler was
            // created.
            AuthorizationManager.authenticateWithPin(client, pin, authorizationHandler, isChangePinRequest);
        }

        @Override
        public final void readException(final Exception exception) {
            // Any read exception, such as one from a wrong PIN, ends in authorizationError, with
            // no second attempt.
            authorizationHandler.authorizationError();
        }
    }

    /**
     * Receives the current PIN's check during a PIN change. The refreshed token stays in memory, so
     * that the new PIN stores it; a PIN that can no longer be read ends the change in an error.
     */
    static final class CurrentPinCheckHandler implements TokenReadHandler {

        final AuthorizationManager client;

        CurrentPinCheckHandler(final AuthorizationManager client) {
            this.client = client;
        }

        @Override
        public final void readSuccess(final String refreshToken) {
            // The stored token is the one before the refresh: it is not put back in memory.
        }

        @Override
        public final void readException(final Exception exception) {
            // Reports to the handler in the manager's field when the failure arrives.
            client.authorizationHandler.authorizationError();
        }
    }
}
