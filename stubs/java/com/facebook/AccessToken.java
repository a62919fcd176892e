// Stand-in for the Facebook SDK's access token (a sign-in service that can't be reached here).
// No token exists unless a test's own call sets one.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) { this.token = token; }

    public String getToken() { return token; }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) { current = token; }
}
