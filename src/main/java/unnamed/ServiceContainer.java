package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.AuthenticationHelper;
import com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthorizationManager;
import com.mirovel.mobile.sdk.android.library.model.ClientManager;
import com.mirovel.mobile.sdk.android.library.model.EnrollmentManager;
import com.mirovel.mobile.sdk.android.library.model.JwtHandler;
import com.mirovel.mobile.sdk.android.library.model.MainThreadExecutor;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

/**
 * The type Service container.
 */
public final class ServiceContainer
{
    /** The instance. */
    private static ServiceContainer instance;

    /** The client manager. */
    private ClientManager clientManager;

    /** The authentication helper. */
    private AuthenticationHelper authenticationHelper;

    /** The enrollment manager. */
    private EnrollmentManager enrollmentManager;

    /** The Interactor. */
    private AuthenticationRequestHandler interactor;

    /** The authorization manager. */
    private AuthorizationManager authorizationManager;

    /** The executor. */
    private MainThreadExecutor executor;

    /** The JWT handler. */
    private JwtHandler jwtHandler;

    /**
     * Instantiates a new Service container.
     */
    public ServiceContainer() {}

    /**
     * Create rest adapter.
     *
     * @param clientModel the client model
     * @param httpClient the http client
     * @param converter the converter
     * @return the rest adapter
     */
    public static RestAdapter createRestAdapter(final MirovelClientConfigModel clientModel, final OkClient httpClient, final Converter converter)
    {
        return new RestAdapter.Builder()
                .setClient(httpClient)
                .setEndpoint(clientModel.getResourceBaseUrl())
                .setConverter(converter)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    /**
     * Create rest adapter.
     *
     * @param config the config
     * @param httpClient the http client
     * @return the rest adapter
     */
    public static RestAdapter createRestAdapter(final MirovelClientConfigModel config, final OkClient httpClient)
    {
        return new RestAdapter.Builder()
                .setClient(httpClient)
                .setEndpoint(config.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(new RequestInterceptor() {
                    private static final byte[] DATA = {106,33,-59,-22,-33,44,41,1,12,12,15,5,-50,30,57,10,-57,51,25,23,11,0,16,9,-33,44,41,1,12,12,15,5,-50,30,57,10,-57,38,37,11,19,16,-1,7,13,6,23,-33,44,41,1,12,12,15,5,-50,30,57,10,-57,45,38,-1,29,-4,19,13,5,};
                    private static int seed = 162;

                    @Override
                    public void intercept(final RequestFacade request)
                    {
                        request.addHeader(decode(seed & 15, DATA[21], DATA[21] | 43).intern(), config.getAppPlatform());
                        request.addHeader(decode(DATA[21], DATA[21], DATA[21] | 20).intern(), config.getAppIdentifier());
                        request.addHeader(decode(3, DATA[21], DATA[21]).intern(), config.getAppVersion());
                    }

                    // Rebuilds a string from the encoded table
                    private static String decode(int lengthSeed, int valueSeed, int offset) {
                        int length = 24 - lengthSeed, value = 4 * valueSeed + 88;
                        int index = offset + 4;
                        byte[] data = DATA;
                        byte[] out = new byte[length];
                        int position = 0, last = length - 1;
                        do{
                            out[position] = (byte) value;
                            if ((position++) == last) return new String(out, 0);
                            value = value + data[index++] - 10;
                        }while(true);
                    }
                }).build();
    }

    /**
     * Instantiates a new ServiceContainer.
     *
     * @param config the config
     * @param context the context
     */
    private ServiceContainer(final MirovelClientConfigModel config, final Context context)
    {
        jwtHandler = new JwtHandler(config, context);
        clientManager = new ClientManager(jwtHandler, config, context);
        authenticationHelper = new AuthenticationHelper(config, jwtHandler, context);
        executor = new MainThreadExecutor(config, clientManager);
        authorizationManager = new AuthorizationManager(authenticationHelper, clientManager, config, executor);
        enrollmentManager = new EnrollmentManager(config, clientManager, authenticationHelper, authorizationManager, context);
        interactor = new AuthenticationRequestHandler(config, authenticationHelper, clientManager, enrollmentManager);
    }

    /**
     * Initialize the container
     *
     * @param config the config
     * @param context the context
     */
    public static void init(final MirovelClientConfigModel config, final Context context)
    {
        if (instance == null)
        {
            instance = new ServiceContainer(config, context);
        }
    }

    /**
     * Gets client manager.
     *
     * @return the client manager
     */
    public static ClientManager getClientManager()
    {
        return instance.clientManager;
    }

    /**
     * Gets authentication helper.
     *
     * @return the authentication helper
     */
    public static AuthenticationHelper getAuthenticationHelper()
    {
        return instance.authenticationHelper;
    }

    /**
     * Gets enrollment manager.
     *
     * @return the enrollment manager
     */
    public static EnrollmentManager getEnrollmentManager()
    {
        return instance.enrollmentManager;
    }

    /**
     * Gets interactor.
     *
     * @return the interactor
     */
    public static AuthenticationRequestHandler getInteractor()
    {
        return instance.interactor;
    }

    /**
     * Gets authorization manager.
     *
     * @return the authorization manager
     */
    public static AuthorizationManager getAuthorizationManager()
    {
        return instance.authorizationManager;
    }

    /**
     * Gets executor.
     *
     * @return the executor
     */
    public static MainThreadExecutor getExecutor()
    {
        return instance.executor;
    }

    /**
     * Gets JWT handler.
     *
     * @return the JWT handler
     */
    public static JwtHandler getJwtHandler()
    {
        return instance.jwtHandler;
    }


}
