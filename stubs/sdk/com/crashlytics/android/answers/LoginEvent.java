/*
 * Stand-in for the Answers analytics SDK's login event: holds the method for Answers' log line.
 */
package com.crashlytics.android.answers;

public class LoginEvent {
    String method;

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }
}
