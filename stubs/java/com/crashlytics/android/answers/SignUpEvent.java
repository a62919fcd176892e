// Stand-in for the Answers analytics sign-up event (not served here).
package com.crashlytics.android.answers;

public class SignUpEvent {
}
