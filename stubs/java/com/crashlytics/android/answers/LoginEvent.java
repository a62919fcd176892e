// Stand-in for the Answers analytics login event (not served here).
package com.crashlytics.android.answers;

public class LoginEvent {
}
