package unnamed;

import android.content.Context;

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

    /** The Auth service. */
    private com.mirovel.mobile.sdk.android.library.model.ClientManager authService;

    /** The Aux manager. */
    private com.mirovel.mobile.sdk.android.library.model.AuthenticationHelper auxManager;

    /** The Registration service. */
    private com.mirovel.mobile.sdk.android.library.model.u2ce registrationService;

    /** The Interactor. */
    private com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler interactor;

    /** The Token manager. */
    private com.mirovel.mobile.sdk.android.library.model.u2cf tokenManager;

    /** The Resource helper. */
    private com.mirovel.mobile.sdk.android.library.model.u2ca resourceHelper;

    /** The Config storage. */
    private com.mirovel.mobile.sdk.android.library.model.JwtHandler configStorage;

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
        configStorage = new com.mirovel.mobile.sdk.android.library.model.JwtHandler(config, context);
        authService = new com.mirovel.mobile.sdk.android.library.model.ClientManager(configStorage, config, context);
        auxManager = new com.mirovel.mobile.sdk.android.library.model.AuthenticationHelper(config, configStorage, context);
        resourceHelper = new com.mirovel.mobile.sdk.android.library.model.u2ca(config, authService);
        tokenManager = new com.mirovel.mobile.sdk.android.library.model.u2cf(auxManager, authService, config, resourceHelper);
        registrationService = new com.mirovel.mobile.sdk.android.library.model.u2ce(config, authService, auxManager, tokenManager, context);
        interactor = new com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler(config, auxManager, authService, registrationService);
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
     * Gets auth service.
     *
     * @return the auth service
     */
    public static com.mirovel.mobile.sdk.android.library.model.ClientManager getAuthService()
    {
        return instance.authService;
    }

    /**
     * Gets aux manager.
     *
     * @return the aux manager
     */
    public static com.mirovel.mobile.sdk.android.library.model.AuthenticationHelper getAuxManager()
    {
        return instance.auxManager;
    }

    /**
     * Gets registration service.
     *
     * @return the registration service
     */
    public static com.mirovel.mobile.sdk.android.library.model.u2ce getRegistrationService()
    {
        return instance.registrationService;
    }

    /**
     * Gets interactor.
     *
     * @return the interactor
     */
    public static com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler getInteractor()
    {
        return instance.interactor;
    }

    /**
     * Gets token manager.
     *
     * @return the token manager
     */
    public static com.mirovel.mobile.sdk.android.library.model.u2cf getTokenManager()
    {
        return instance.tokenManager;
    }

    /**
     * Gets resource helper.
     *
     * @return the resource helper
     */
    public static com.mirovel.mobile.sdk.android.library.model.u2ca getResourceHelper()
    {
        return instance.resourceHelper;
    }

    /**
     * Gets config storage.
     *
     * @return the config storage
     */
    public static com.mirovel.mobile.sdk.android.library.model.JwtHandler getConfigStorage()
    {
        return instance.configStorage;
    }


}
