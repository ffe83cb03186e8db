// Stand-in for Google Play services' failure of an API call, such as a sign-in with no account.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Takes a message; Play services' constructor takes a Status.
     */
    public ApiException(String message) {
        super(message);
    }
}
