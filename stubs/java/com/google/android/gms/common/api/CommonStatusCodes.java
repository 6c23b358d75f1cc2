// Stand-in for Google Play services' CommonStatusCodes: the success code, which equals
// Activity.RESULT_CANCELED, and a name for a status code.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;

    public static String getStatusCodeString(int statusCode) {
        // Names only SUCCESS, unlike the library.
        return statusCode == SUCCESS ? "SUCCESS" : "unknown status code: " + statusCode;
    }
}
