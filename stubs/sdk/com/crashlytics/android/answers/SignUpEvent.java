/*
 * Stand-in for the Answers analytics SDK's sign-up event: holds the method for Answers' log line.
 */
package com.crashlytics.android.answers;

public class SignUpEvent {
    String method;

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }
}
