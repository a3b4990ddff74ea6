package app.banna.bridge;

/**
 * The push token answer: access token, its expiry in epoch seconds, the API and socket addresses
 * and the installation id.
 */
public final class TokenInfo {
    public final String token;
    /**
     * Epoch seconds. The token test expects the token to be reused until sixty seconds before
     * this.
     */
    public final long expiresAt;
    public final String apiBaseUrl;
    public final String wsUrl;
    public final String installationId;

    public TokenInfo(String token, long expiresAt, String apiBaseUrl, String wsUrl, String installationId) {
        this.token = token;
        this.expiresAt = expiresAt;
        this.apiBaseUrl = apiBaseUrl;
        this.wsUrl = wsUrl;
        this.installationId = installationId;
    }
}
