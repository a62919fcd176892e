// Stand-in for the Facebook SDK's callback manager (a sign-in service that can't be reached here).
// The stand-in LoginManager answers its callback directly, so no activity result is awaited.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
            };
        }
    }
}
