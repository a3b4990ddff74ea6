package app.banna.bridge;

/**
 * The push token answer: access token, its expiry in epoch seconds, the API and socket addresses
 * and the installation id.
 */
public final class TokenInfo {
    public final String token;
    public final long expiresAt;
    public final String apiBaseUrl;
    public final String wsUrl;
    public final String installationId;

    public TokenInfo(String string, long l2, String string2, String string3, String string4) {
        this.token = string;
        this.expiresAt = l2;
        this.apiBaseUrl = string2;
        this.wsUrl = string3;
        this.installationId = string4;
    }
}
