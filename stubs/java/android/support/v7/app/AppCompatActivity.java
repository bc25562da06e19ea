/*
 * Stand-in for the appcompat-v7 support library's AppCompatActivity, which no reachable registry
 * serves. It builds on support-v4's FragmentActivity and hands the toolbar to the framework.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    /**
     * Makes the toolbar this activity's action bar.
     * @param toolbar the toolbar of the layout
     */
    public void setSupportActionBar(final Toolbar toolbar) {
        // Sets the framework action bar, not appcompat's.
        setActionBar(toolbar);
    }
}
