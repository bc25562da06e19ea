/*
 * Runs the main screen under Robolectric against an RtoQueryServer that setUp starts before
 * launching the app and tearDown stops afterwards, so each test begins with a freshly launched
 * Main2Activity. Lookups finish asynchronously. The helpers type into one page's fields and press
 * that page's submit button, and waitFor then pumps the main looper until the result shows.
 * answerCaptcha asks the server for the answer that matches the hash held by the captcha fragment.
 * The snackbar is detected by searching every text view under the content view for its exact
 * message.
 */
package india.license.vehicle.koppara.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rtoquery.RtoQueryServer;

/**
 * The jobs of the main screen, run as the host starts the app and as a user uses it, against the
 * backend's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {
    /**
     * The one message the tests expect both for an unknown plate and for a wrong captcha answer;
     * snackbarShows compares it against a TextView's whole text.
     */
    private static final String NO_DATA = "Invalid input or No data found";
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final RtoQueryServer server = new RtoQueryServer();
    private Main2Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before Launch.start so that it is already listening when the
        // activity launches.
        server.start();
        activity = Launch.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsVersionTabsAndStartsRegistration() {
        final TextView version = (TextView) activity.findViewById(R.id.versionText);
        assertEquals("v1.0(1)", version.getText().toString());
        assertEquals(Color.RED, version.getCurrentTextColor());
        final ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getChildCount());
        assertTab(tabs.getChildAt(0), "Number Plate", R.mipmap.rto);
        assertTab(tabs.getChildAt(1), "Driving License", R.mipmap.license);
        // Robolectric records services started by the activity rather than running them, so the
        // first recorded start must name RegistrationIntentService.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheLastResult() {
        // With no lookup done yet the share text is "Not Available"; after setMessage the share
        // intent carries exactly the stored message.
        assertEquals("Not Available", sharedText());
        activity.setMessage("Registration Number: KA01AB1234");
        assertEquals("Registration Number: KA01AB1234", sharedText());
    }

    @Test
    public void showDialogOpensTheImageDialog() throws Exception {
        final byte[] png;
        // The bytes of a bundled image resource serve as a real image, passed Base64-encoded as a
        // captcha reply carries its image.
        try (InputStream in = activity.getResources().openRawResource(R.mipmap.rto)) {
            png = in.readAllBytes();
        }
        activity.showDialog("100", Base64.encodeToString(png, Base64.DEFAULT));
        // Runs work that showDialog posted to the main looper before the latest dialog is looked
        // up.
        ShadowLooper.idleMainLooper();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.imageView3)).getDrawable());
    }

    @Test
    public void tokenServiceStoresTheTokenAndTheActivityRegistersIt() {
        // The service is run by hand on the test thread from the intent the activity recorded; it
        // stores the token and then sends the registrationComplete broadcast.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean("sentTokenToServer", false));
        final String token = preferences.getString("notificationToken", null);
        assertNotNull(token);
        // The token reaches the server asynchronously, so the test polls until the server holds
        // one for this device's gservices id, then checks that it equals the stored token.
        waitFor(() -> server.tokenOf(activity.getGsfAndroidId()) != null);
        assertEquals(token, server.tokenOf(activity.getGsfAndroidId()));
    }

    @Test
    public void numberPlateLookupPassesTheCaptchaOnceThenShowsTheVehicle() {
        lookUpPlate("KA01AB", "1234");
        // The captcha fragment appears once the first submit gets its captcha reply.
        waitFor(() -> alert() != null);
        // A rotation re-creates the captcha dialog without its listener: it closes, and the user
        // submits again.
        activity = (Main2Activity) Launch.controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertNull(alert());
        // The re-created activity has new views, so the plate is typed again into the new page.
        final View page = lookUpPlate("KA01AB", "1234");
        answerCaptcha(true);
        final TextView details = (TextView) page.findViewById(R.id.displayPanel1);
        waitFor(() -> details.getText().length() > 0);
        assertTrue(details.getText().toString().startsWith("Registration Number: KA01AB1234\n\nOwner Name: Ravi Kumar\n"));
        assertTrue(details.getText().toString().endsWith("Fuel Type: PETROL\n"));
        // The details shown also become the message that the share button sends.
        assertEquals(details.getText().toString(), activity.getMessage());
        assertEquals(View.VISIBLE, page.findViewById(R.id.displayPanel).getVisibility());

        // A second submit of the same plate gets its details with no new captcha, so the latest
        // dialog is still this one.
        final Dialog captcha = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.submitButton).performClick();
        waitFor(() -> details.getText().length() > 0);
        assertTrue(details.getText().toString().startsWith("Registration Number: KA01AB1234"));
        assertSame(captcha, ShadowDialog.getLatestDialog());
    }

    @Test
    public void licenceLookupShowsStatusValiditiesAndCov() {
        final EditText licence = (EditText) activity.findViewById(R.id.licenseEdit);
        // The licence page is the parent of licenseEdit, so its submitButton and panels are found
        // within that page and not on the plate page, which uses the same ids.
        final View page = (View) licence.getParent();
        focus(licence);
        licence.setText("KA0120150001234");
        page.findViewById(R.id.submitButton).performClick();
        answerCaptcha(true);
        final TextView details = (TextView) page.findViewById(R.id.displayPanel1);
        waitFor(() -> details.getText().length() > 0);
        // The expected text has both validity blocks, the hazardous and hill lines, and one COV
        // line per entry, each in category, class, date order.
        assertEquals("license Number: KA0120150001234\n\nStatus: Active\nOwner Name: Ravi Kumar\n"
                + "Date of Issue: 10-Feb-2015\nLast Transacted At: RTO Bangalore Central\n\n"
                + "Non Transport Driving license Validity:\nFrom: 10-Feb-2015\nTo: 09-Feb-2035\n\n"
                + "Transport (Commercial) Driving license Validity:\nFrom: 01-Jun-2016\nTo: 31-May-2026\n\n"
                + "Hazardous Valid Till: 31-May-2026\nHill Valid Till: 31-May-2026\n\n"
                + "COV Details:\nNT, LMV, 10-Feb-2015\nTR, HGMV, 01-Jun-2016\n", details.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.displayPanel).getVisibility());
    }

    @Test
    public void unknownNumberAndWrongCaptchaEndInNoData() {
        // A plate the server does not know still gets a captcha, and the right answer ends in the
        // no-data snackbar with the details panel left invisible.
        final View page = lookUpPlate("ZZ99ZZ", "0000");
        answerCaptcha(true);
        waitFor(() -> snackbarShows(NO_DATA));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.displayPanel).getVisibility());

        // The snackbar dismisses itself 2750 ms after it shows, so idling 3 s removes it; the next
        // check then sees only a newly shown snackbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(snackbarShows(NO_DATA));
        lookUpPlate("KA01AB", "1234");
        // A wrong answer is the right one with "X" appended, and it ends in the same no-data
        // message.
        answerCaptcha(false);
        waitFor(() -> snackbarShows(NO_DATA));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.displayPanel).getVisibility());
    }

    private static void assertTab(final View tab, final String title, final int icon) {
        assertEquals(title, ((TextView) tab).getText().toString());
        // Index 1 of the compound drawables is the top drawable, where the tab's icon is placed
        // above its title.
        assertEquals(icon, shadowOf(((TextView) tab).getCompoundDrawables()[1]).getCreatedFromResId());
    }

    private String sharedText() {
        // The fab starts a chooser that wraps the ACTION_SEND intent; the shared text is read from
        // the wrapped intent.
        activity.findViewById(R.id.fab).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Types the plate into the first page and presses its submit button; returns the page. */
    private View lookUpPlate(final String rc1, final String rc2) {
        final EditText first = (EditText) activity.findViewById(R.id.RC1);
        final EditText second = (EditText) activity.findViewById(R.id.RC2);
        // The plate is typed into two fields, RC1 and RC2, and their parent is the page whose
        // submitButton is pressed.
        final View page = (View) first.getParent();
        focus(first);
        first.setText(rc1);
        focus(second);
        second.setText(rc2);
        page.findViewById(R.id.submitButton).performClick();
        return page;
    }

    /** Gives the field the focus, as a tap on it does. */
    private void focus(final EditText field) {
        // Focuses the view and also records it as the activity's current focus in the shadow, as a
        // tap does both.
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
    }

    private CustomAlert alert() {
        // Finds the captcha fragment by the tag it is added under; null while none is added.
        return (CustomAlert) activity.getFragmentManager().findFragmentByTag("");
    }

    /** Waits for the captcha dialog, types its answer, or a wrong one, and presses its button. */
    private void answerCaptcha(final boolean right) {
        // The fragment can exist before its dialog shows, so the wait checks both.
        waitFor(() -> (alert() != null) && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The server maps the image hash to its expected answer.
        final String answer = server.answerFor(alert().getBitmapHash());
        ((EditText) dialog.findViewById(R.id.editText4)).setText(right ? answer : answer + "X");
        dialog.findViewById(R.id.navBtn).performClick();
        // Runs work that the button click posted, so the reply's handling can start.
        ShadowLooper.idleMainLooper();
    }

    private boolean snackbarShows(final String message) {
        return contains(activity.findViewById(android.R.id.content), message);
    }

    private static boolean contains(final View view, final String text) {
        // The text must match exactly, not as a substring; the search goes depth-first through
        // every view, whether it is visible or not.
        if ((view instanceof TextView) && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(final BooleanSupplier condition) {
        // The deadline is wall-clock time because replies arrive on other threads. Each pass runs
        // posted main-looper work and then sleeps 20 ms, and a timeout fails with "timed out".
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
