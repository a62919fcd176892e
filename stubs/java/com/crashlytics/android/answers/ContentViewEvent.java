// Stand-in for the Answers analytics content-view event (not served here).
package com.crashlytics.android.answers;

public class ContentViewEvent {
    String name;

    public ContentViewEvent putContentName(String name) { this.name = name; return this; }
}
