package unnamed;

import android.net.Uri;

/**
 * Builds the OAuth authorize URL: the base url followed by /oauth/authorize and the URL-encoded
 * query parameters. Parameters left unset are omitted.
 */
public final class AuthorizeUrlBuilder {

    private String baseUrl;
    private String responseType;
    private String clientId;
    private String redirectUri;
    private String scope;
    private String state;

    public final AuthorizeUrlBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Marks an authorization-code request (response_type=code).
     */
    public final AuthorizeUrlBuilder setCodeResponseType() {
        this.responseType = "code";
        return this;
    }

    public final AuthorizeUrlBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public final AuthorizeUrlBuilder setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public final AuthorizeUrlBuilder setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public final AuthorizeUrlBuilder setState(String state) {
        this.state = state;
        return this;
    }

    /**
     * @return The authorize URL.
     */
    public final String build() {
        // appendEncodedPath adds the separating '/' only when the base path lacks one
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath("oauth/authorize");
        String[] names = {"response_type", "client_id", "redirect_uri", "scope", "state"};
        String[] values = {responseType, clientId, redirectUri, scope, state};
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                builder.appendQueryParameter(names[i], values[i]);
            }
        }
        return builder.build().toString();
    }
}
