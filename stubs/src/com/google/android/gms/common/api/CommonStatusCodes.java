// Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    /** No account is signed in for the call. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The call failed on the serving side. */
    public static final int INTERNAL_ERROR = 8;
}
