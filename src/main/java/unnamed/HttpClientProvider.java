/*
 * Creates and holds one process-wide OkClient, built once by init from a config model. It installs
 * a new CookieManager as the JVM default CookieHandler. The cookie policy follows the config's
 * store-cookies flag, and the builder reads that handler back via CookieHandler.getDefault. Any
 * failure while building is rethrown as SecurityException, so init either succeeds or leaves no
 * instance. getClient works only after a successful init.
 */
package unnamed;

import android.content.res.Resources;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class HttpClientProvider {
    private final OkClient okClient;

    private static HttpClientProvider instance;

    private static final byte[] encoded = {72, 85, -57, -35, 25, 6, 1, -9, -3, -70, 82, -7, -81, 78, -9, 3, -80, 65, 0, 11, 0, -13, -5, 1, -8, -4, 17, -17};

    private HttpClientProvider(Resources resources, MirovelClientConfigModel mirovelClientConfigModel) {
        CookieManager cookieManager = new CookieManager();
        // Replaces the handler for the whole process, not just this client.
        CookieHandler.setDefault(cookieManager);
        if (mirovelClientConfigModel.shouldStoreCookies()) {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        } else {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
            // With cookies off, cookies already held in the store are also dropped.
            if (cookieManager.getCookieStore() != null) {
                cookieManager.getCookieStore().removeAll();
            }
        }
        // Zero or negative falls back to 60000 ms; for example 0 gives 60000 and 30000 stays
        // 30000, used for both connect and read.
        int i = mirovelClientConfigModel.getHttpClientTimeout() <= 0 ? 60000 : mirovelClientConfigModel.getHttpClientTimeout();
        try {
            OkClient okClient = new HttpClientBuilder().connectTimeout(i).readTimeout(i).cookieHandler(CookieHandler.getDefault()).pinnedKeyStore(resources, mirovelClientConfigModel.getCertificatePinningKeyStore(), mirovelClientConfigModel.getKeyStoreHash()).build();
            this.okClient = okClient;
        } catch (Exception e) {
            byte key = encoded[18];
            // Message text comes from decode; the original exception is kept as the cause.
            throw new SecurityException(decode(key, key, key).intern(), e);
        }
    }

    public static void init(Resources resources, MirovelClientConfigModel mirovelClientConfigModel) {
        // Later calls are ignored, even with a different config.
        if (instance == null) {
            instance = new HttpClientProvider(resources, mirovelClientConfigModel);
        }
    }

    public static OkClient getClient() {
        // Before init, instance is null and this throws NullPointerException.
        return instance.okClient;
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int indexKey, int valueKey, int lengthKey) {
        // Length is 25 - 2*lengthKey, the first value 70 - 4*valueKey, the start index 4 -
        // 3*indexKey; each next byte adds the table byte plus 2.
        int length = 25 - 2 * lengthKey;
        int value = 70 - 4 * valueKey;
        int index = 4 - 3 * indexKey;
        byte[] data = encoded;
        int pos = 0;
        byte[] out = new byte[length];
        while (true) {
            out[pos++] = (byte) value;
            if (pos == length) {
                return new String(out, 0);
            }
            byte delta = data[index];
            index++;
            value = value + delta + 2;
        }
    }
}
