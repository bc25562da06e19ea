package india.license.vehicle.koppara.com;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets a notification token for this app instance and stores it for Main2Activity, which sends it
 * to the backend when the "registrationComplete" broadcast arrives.
 */
public class RegistrationIntentService extends IntentService {

    /**
     * The name only labels the worker thread that runs onHandleIntent.
     */
    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            final String token = InstanceID.getInstance(this)
                    .getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            // Main2Activity reads the token only when sentTokenToServer is true.
            sharedPreferences.edit().putString("notificationToken", token)
                    .putBoolean("sentTokenToServer", true).apply();
        } catch (IOException e) {
            Log.d("RegistrationService", "Failed to get the token", e);
            // The old token string stays stored, but the false flag keeps Main2Activity from
            // reading it.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // This is sent on failure too, so Main2Activity always learns that registration ended and
        // checks the flag itself.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
