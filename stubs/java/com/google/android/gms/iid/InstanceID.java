/*
 * Stand-in for Google Play services' GCM InstanceID, which no reachable registry serves. It hands
 * out a random token in place of one from Google's servers.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private InstanceID() {
    }

    public static InstanceID getInstance(final Context context) {
        return new InstanceID();
    }

    /**
     * Returns a new random token for the sender and scope.
     */
    public String getToken(final String authorizedEntity, final String scope) throws IOException {
        final byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // A new token each call; GCM caches one.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
