// Stand-in for the Stripe SDK's token callback (billing, not rebuilt here).
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);
    void onError(Exception error);
}
