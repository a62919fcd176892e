// Stand-in for the Stripe SDK client (billing, not rebuilt here). It answers unpaid: every token
// request fails unless a test's own call allowed tokens. An allowed token's id carries the card's
// last four digits, which the backend replacement reads.
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.UUID;

public class Stripe {
    private static boolean tokensAllowed = false;

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.length() == 0) {
            throw new AuthenticationException("Invalid publishable key");
        }
    }

    /** Only tests call this. */
    public static void allowTokens(boolean allowed) { tokensAllowed = allowed; }

    public void createToken(Card card, TokenCallback callback) {
        if (!tokensAllowed) {
            callback.onError(new Exception("Card declined"));
            return;
        }
        callback.onSuccess(new Token("tok_" + card.getLast4() + "_" + UUID.randomUUID().toString().replace("-", "")));
    }
}
