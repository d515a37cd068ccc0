/*
 * Access token, refresh token and ttl returned by IssuesService.refreshToken, kept together as one
 * Serializable object.
 */
package ru.gs.geotasks.rest.receive;

import java.io.Serializable;

public class JAuthTokenData implements Serializable{

    public String token;

    public String refreshToken;

    public int ttl;

    public JAuthTokenData(String token, String refreshToken, int ttl) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.ttl = ttl;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getTtl() {
        return ttl;
    }
}
