// Stand-in for the Stripe SDK's authentication error (billing, not rebuilt here).
package com.stripe.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) { super(message); }
}
