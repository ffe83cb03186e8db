// Stand-in for Google sign-in: the sign-in screen's result intent carries the account's id token
// and auth code in its extras; the last account signed in is kept until sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_AUTH_CODE = "auth_code";

    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Options ignored, unlike Play services, whose client requests what they ask.
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID_TOKEN)) {
            return new Task<>(null, new ApiException("No account signed in"));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_AUTH_CODE));
        return new Task<>(lastAccount, null);
    }
}
