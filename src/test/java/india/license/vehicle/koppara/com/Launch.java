package india.license.vehicle.koppara.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gsf.GservicesProvider;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the host, Robolectric, registers the device's gservices provider and starts the
 * activity that the manifest's launcher intent names. Run with {@code mvn test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The controller of the last start, to re-create the activity as a rotation does. */
    static ActivityController<? extends Activity> controller;

    /**
     * Starts the app's launcher activity as the phone would.
     * @return the started activity
     */
    static Main2Activity start() throws ReflectiveOperationException {
        // Each start is a new process, but the tests share one JVM: drop the LocalBroadcastManager
        // that support-v4 keeps in a static field for an earlier test's application.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so it has to be opened before null is written. If support-v4
        // renames it, getDeclaredField throws NoSuchFieldException.
        instance.setAccessible(true);
        instance.set(null, null);
        // This is registered before launch so the activity can read the gservices android_id from
        // its start. Without the provider, Utility.getGsfAndroidId gives null.
        Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher entry. The cast on return fails if that
        // activity is not Main2Activity.
        final Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, launch).setup();
        final Activity activity = controller.get();
        // Runs the tasks posted during setup, such as the tab re-measure and snackbars, before the
        // caller looks at the screen.
        ShadowLooper.idleMainLooper();
        return (Main2Activity) activity;
    }

    @Test
    public void showMainScreen() throws ReflectiveOperationException {
        final Main2Activity activity = start();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        print(activity.getWindow().getDecorView());
    }

    /** Prints the texts and hints of the visible views, in layout order. */
    private static void print(final View view) {
        // Skipping the view also skips its children, which cannot show either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println(view.getClass().getSimpleName() + " (hint): " + text.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
