/*
 * Runs a two-tab screen that looks up a vehicle registration (RC) or a driving licence (DL) on a
 * backend and shows the returned text. Each tab's fragment reads its fields and starts
 * QueryLicenseRcNumber on a background thread. Its onPostExecute either shows the result, or on
 * code "201" opens a captcha dialog whose submit runs PendingSubmit against the same number. The
 * activity holds state that the tasks and fragments share: the last result message (used by the
 * share button), the GSF id, the notification token and the receiver registration flag. In
 * parallel, a local broadcast receiver sends the stored notification token to the server once it
 * has been marked as sent.
 */
package india.license.vehicle.koppara.com;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity. Contains the DL and RC slide pages. Collects input and passes it to the backend server.
 */
public class Main2Activity extends AppCompatActivity {
    /**
     * The {@link SectionsPagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */

    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Text of the last response that came back with code "100", set by either query task. The
     * share button reads it and sends "Not Available" while it is null or empty.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Filled in onCreate from the PackageInfo versionName. It stays null if the package lookup
     * fails.
     */
    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Filled in onCreate from PackageInfo.versionCode. It stays 0 if the lookup fails, so the
     * header would read "vnull(0)".
     */
    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * getPhoneNumber.
     * @return getPhoneNumber
     */
    public String getPhoneNumber() {
        // QueryLicenseRcNumber puts this into its request JSON as "phoneNumber". On Android,
        // org.json drops a key whose value is null, so an unset number leaves that key out.
        return phoneNumber;
    }

    /**
     * setPhoneNumber.
     * @param phoneNumber value
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Sent as "imei" in the QueryLicenseRcNumber body. As with the phone number, a null value
     * leaves the key out of the JSON.
     */
    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    private String versionName;
    private int versionCode;
    private String phoneNumber;
    private String imei;
    /**
     * Taken from the default SharedPreferences key "notificationToken" when the receiver fires.
     * Until then it is null, and no registration is sent.
     */
    private String notificationToken = null;
    /**
     * Sent as "gsfId" both in the token registration and in every captcha submit, which the
     * fragment reads back through getGsfAndroidId.
     */
    private String gsfAndroidId = null;

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public String getGsfAndroidId() {
        return gsfAndroidId;
    }

    public void setGsfAndroidId(String gsfAndroidId) {
        this.gsfAndroidId = gsfAndroidId;
    }

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    private ShareActionProvider mShareActionProvider;
    /**
     * Keeps LocalBroadcastManager registration and unregistration paired. registerReceiver only
     * registers while this is false, and onPause sets it back to false.
     */
    private boolean isReceiverRegistered;

    /**
     * Built once in onCreate and then registered and unregistered across the resume and pause
     * cycle. It only listens for the local "registrationComplete" action.
     */
    private BroadcastReceiver broadcastReceiver;


    /**
     * Reads the device id and app version, wires the receiver and the notification service, then
     * builds the pager and share button. The toolbar and views are looked up after setContentView,
     * which has to come first or findViewById would return null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        try {
            // A SecurityException leaves gsfAndroidId null. Later the broadcast receiver skips
            // registration, and captcha submits send a null gsfId.
            gsfAndroidId = Utility.getGsfAndroidId(this);
        } catch (SecurityException ex) {
            Log.d("Main2Activity", "Security Exception occurred");
            ex.printStackTrace();
        }
        try {
            // Flag 0 asks only for basic package info, which is enough for versionName and
            // versionCode.
            final PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            setVersionName(pInfo.versionName);
            setVersionCode(pInfo.versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final TextView version = (TextView) findViewById(R.id.versionText);
        // For a versionName of "1.4" and a versionCode of 7, the label reads "v1.4(7)".
        version.setText("v" + getVersionName() + "(" + getVersionCode() + ")");
        version.setTextColor(Color.RED);
        // Reacts to the local "registrationComplete" broadcast by posting the saved token to the
        // server, but only once preferences say the token was sent.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // A missing "sentTokenToServer" key reads as false, so nothing happens until that
                // flag is stored as true.
                final boolean sentToken =
                        sharedPreferences.getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    // The current field is the default, so when the preference is absent an
                    // earlier token is kept rather than replaced by null.
                    notificationToken = sharedPreferences.getString("notificationToken", notificationToken);
                    // The server call needs both the token and the GSF id. If either is missing,
                    // the broadcast is ignored.
                    if (gsfAndroidId == null || notificationToken == null) {
                        return;
                    }
                    final HashMap<String, String> valuePair = new HashMap<String, String>();
                    valuePair.put("token", notificationToken);
                    valuePair.put("gsfId", gsfAndroidId);
                    // Each qualifying broadcast starts a new RegisterNotification. A second
                    // broadcast sends the token again.
                    RegisterNotification notificationReg = new RegisterNotification(valuePair);
                    notificationReg.execute((Void) null);
                }
            }
        };
        // The receiver is registered here, before onResume runs. The isReceiverRegistered flag keeps
        // onResume from adding it a second time.
        registerReceiver();
        // When Play Services is unavailable, checkPlayServices has already shown a dialog or
        // finished the activity, and the service is not started.
        if (checkPlayServices()) {
            // Start the IntentService that registers this application for notifications.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // The adapter supplies two pages. setupWithViewPager then creates one tab per page and
        // takes its titles from getPageTitle.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(mViewPager);

        // The floating button shares the last successful result as plain text through the system
        // chooser.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            /**
             * Callback to Share results in text.
             * @param view object
             */
            @Override
            public void onClick(final View view) {
                shareURL();
            }

            /**
             * To share using an standard intent.
             */
            public void shareURL() {
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // A null or empty message is replaced by "Not Available", so the share sheet
                // always gets some text.
                final String text = (getMessage() != null) && !getMessage().isEmpty()
                        ? getMessage() : "Not Available";
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(shareIntent, "Share this information"));
            }
        });

    }

    /**
     * Custom dialog for showing any error in input or any other information.
     * @param code ResponseCode
     * @param msg Message
     */
    public void showDialog(final String code, final String msg) {
        // Shows msg in a CustomAlert on the platform fragment manager. The listener does nothing
        // on submit, so this dialog only displays information.
        final CustomAlert alert = new CustomAlert();
        alert.setContext(this);
        alert.setContent(msg);
        alert.mListener = new OnSubmitListener() {
            @Override
            public void setOnAlert(String captchaValue, String bitmapHash, boolean isRc) {

            }
        };
        alert.show(getFragmentManager(), "");
    }


    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    protected void onPause() {
        // Unregistering on pause means broadcasts sent while the activity is in the background are
        // not received. Clearing the flag lets onResume register the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    private void registerReceiver() {
        // The guard prevents a double registration when onCreate and then onResume both call this.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS makes this method return false, whether or not the problem
        // can be resolved.
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // For an error the user can resolve, such as an outdated install, the library's
                // dialog is shown and the activity stays open.
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("Main2Activity", "this device is not supported");
                // For an error the user cannot resolve, the activity closes itself.
                finish();
            }
            return false;
        }
        return true;
    }



    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating a menu resource, so the menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action. Other ids go to the superclass,
            // which handles Home/Up.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Show error message in a snackbar.
     * @param msg error
     */
    public void showErrorMessage(final String msg) {
        // The tasks call this from their background threads, so the snackbar is built on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The snackbar is anchored to the pager container. Its "Action" button has a null
                // listener, so tapping it only dismisses the bar.
                final Snackbar snackbar = Snackbar.make(findViewById(R.id.container), msg,
                        Snackbar.LENGTH_LONG).setAction("Action", null);
                ((TextView)snackbar.getView().findViewById(R.id.snackbar_action))
                        .setTextColor(Color.RED);
                snackbar.getView().setBackgroundColor(Color.BLACK);
                snackbar.show();
            }
        });
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private EditText licenseEditText;
        private EditText rc1EditText;
        private EditText rc2EditText;
        /**
         * Set by every submit path just before attemptQuery. It decides which field is read, which
         * request type is built and which spinner is shown.
         */
        public boolean isDLSelected = true;


        private CardView mDisplayPanelCardLic;
        private CardView mDisplayPanelCardRc;
        private Button submitButtonLic;
        private Button submitButtonRc;
        /**
         * Non-null while a lookup is in flight, and attemptQuery returns early during that time.
         * It is cleared in onPostExecute and onCancelled.
         */
        private QueryLicenseRcNumber mQueryTask;
        private View progressViewLic;
        private View progressViewRc;
        private TextView mDisplayPanelLic;
        private TextView mDisplayPanelRc;


        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         * @param sectionNumber section id
         * @return PlaceholderFragment object
         */
        public static PlaceholderFragment newInstance(final int sectionNumber) {
            // The section number is stored in the arguments Bundle rather than a field, so it is
            // restored when the system recreates the fragment.
            final PlaceholderFragment fragment = new PlaceholderFragment();
            final Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            // Every page's onCreateView sets both tab icons on the activity's TabLayout. Tab 0
            // gets the rto icon and tab 1 the license icon.
            final TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
            tabLayout.getTabAt(0).setIcon(R.mipmap.rto);
            tabLayout.getTabAt(1).setIcon(R.mipmap.license);
            View rootView;
            // Section 2 inflates the licence form, and any other number inflates the RC form. The
            // adapter passes position + 1, so the second tab, titled "Driving License", becomes
            // section 2.
            if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
                rootView = inflater.inflate(R.layout.fragment_licence, container, false);

                // Each layout uses the same ids, so the lookups here and in the RC branch fill
                // different fields for the same resource ids.
                progressViewLic = rootView.findViewById(R.id.progressBar);
                mDisplayPanelLic = (TextView) rootView.findViewById(R.id.displayPanel1);
                mDisplayPanelCardLic = (CardView) rootView.findViewById(R.id.displayPanel);

                licenseEditText = (EditText) rootView.findViewById(R.id.licenseEdit);


                // AllCaps changes the text as it is typed, and LengthFilter(18) rejects input past
                // 18 characters, including pasted text.
                licenseEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                        new InputFilter.LengthFilter(18)});

                licenseEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView textView, final int id,
                                                  final KeyEvent keyEvent) {
                        boolean onEventHandled = false;
                        // This fires when the editor action id matches the submit button id, or
                        // for IME_NULL, which a plain Enter key press sends.
                        if ((id == R.id.submitButton) || (id == EditorInfo.IME_NULL)) {
                            final InputMethodManager inputManager = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            isDLSelected = true;
                            attemptQuery(mDisplayPanelLic);
                            onEventHandled = true;
                        }
                        return onEventHandled;
                    }
                });

                // Tapping the field clears it and resets its colour to black, ready for a new
                // number.
                licenseEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        licenseEditText.setText("");
                        licenseEditText.setTextColor(Color.BLACK);
                    }
                });
                submitButtonLic = (Button) rootView.findViewById(R.id.submitButton);

        // The button does the same as the keyboard action: it hides the keyboard, marks DL as
        // selected and starts the query.
        submitButtonLic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                isDLSelected = true;
                attemptQuery(mDisplayPanelLic);
            }
        });
            } else {
                // The RC form has two fields, rc1 (up to 6 characters, upper-cased) and rc2 (up to
                // 4). The editor action is handled only on rc2.
                rootView = inflater.inflate(R.layout.fragment_rc, container, false);

                progressViewRc = rootView.findViewById(R.id.progressBar);
                mDisplayPanelRc = (TextView) rootView.findViewById(R.id.displayPanel1);
                mDisplayPanelCardRc = (CardView) rootView.findViewById(R.id.displayPanel);
                mDisplayPanelRc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                    }
                });


                rc1EditText = (EditText) rootView.findViewById(R.id.RC1);
                rc2EditText = (EditText) rootView.findViewById(R.id.RC2);


                rc2EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView textView, final int id,
                                                  final KeyEvent keyEvent) {
                        boolean onEventHandled = false;
                        if ((id == R.id.submitButton) || (id == EditorInfo.IME_NULL)) {
                            final InputMethodManager inputManager = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // Clearing isDLSelected makes attemptQuery read rc1 and rc2 and send a
                            // "regNumber" request.
                            isDLSelected = false;
                            attemptQuery(mDisplayPanelRc);
                            onEventHandled = true;
                        }
                        return onEventHandled;
                    }
                });

                // Only rc1 gets AllCaps, so any letters in rc2 are kept as typed.
                rc2EditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

                rc1EditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                        new InputFilter.LengthFilter(6)});

                rc1EditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start,
                                                  final int count, final int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start,
                                              final int before, final int count) {
                        final int length = 6;
                        // Focus moves to rc2 once the field holds 6 characters, whether they were
                        // typed one at a time or pasted.
                        if (charSequence.length() == length) {
                            rc2EditText.requestFocus();
                            // rc2 is emptied and recoloured when focus moves to it, so the old
                            // second part does not stay paired with a new first part.
                            rc2EditText.setText("");
                            rc2EditText.setTextColor(Color.BLACK);
                        }
                    }

                    @Override
                    public void afterTextChanged(final Editable editable) {

                    }
                });

                // Tapping rc1 or rc2 clears only that field. It does not clear the other one.
                rc1EditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        rc1EditText.setText("");
                        rc1EditText.setTextColor(Color.BLACK);
                    }
                });

                rc2EditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        rc2EditText.setText("");
                        rc2EditText.setTextColor(Color.BLACK);
                    }
                });
                // The RC submit button uses the same keyboard-hide and query steps as rc2's editor
                // action.
                submitButtonRc = (Button) rootView.findViewById(R.id.submitButton);
                submitButtonRc.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        final InputMethodManager inputManager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        isDLSelected = false;
                        attemptQuery(mDisplayPanelRc);
                    }
                });
            }
            return rootView;
        }

        /**
         * Intitates the query request and displays the progress spinner.
         * @param displayPanel TextView for displaying error if any
         */
        private void attemptQuery(final TextView displayPanel) {
            // The panel is cleared first, even when the call below returns early because a query
            // is already running.
            displayPanel.setText("");
            if (mQueryTask != null) {
                return;
            }
            String rc1 = "";
            String rc2 = "";
            String licenseNumber = "";
            boolean cancel = false;
            View focusView = null;
            // Only the licence branch checks its input. On the RC branch, cancel stays false and
            // the two strings are sent exactly as typed.
            if (isDLSelected) {
                // Store the value at the time of the query attempt and reset errors.
                licenseNumber = licenseEditText.getText().toString();
                licenseEditText.setError(null);
                // Check for a license number that is entered and valid.
                if (TextUtils.isEmpty(licenseNumber) || !isLicenseNumberValid(licenseNumber)) {
                    licenseEditText.setError("license Number Entered is Either Empty or Invalid");
                    focusView = licenseEditText;
                    cancel = true;
                }
            } else {
                rc1 = rc1EditText.getText().toString();
                rc2 = rc2EditText.getText().toString();

            }
            if (cancel) {
                // There was an error; don't attempt the query and focus the
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and start background query.
                showProgress(isDLSelected ? progressViewLic : progressViewRc, true);
                final HashMap<String, String> valuePair = new HashMap<String, String>();
                if (isDLSelected) {
                    valuePair.put("licenseNumber", licenseNumber);
                    // The type string chosen here is matched by name in doInBackground and
                    // onPostExecute, so these literals have to stay in sync.
                    mQueryTask = new QueryLicenseRcNumber("licenseNumber", valuePair);
                } else {
                    valuePair.put("rc1", rc1);
                    valuePair.put("rc2", rc2);
                    mQueryTask = new QueryLicenseRcNumber("regNumber", valuePair);
                }
                mQueryTask.execute((Void) null);
            }
        }

        /**
         * Validats the license number entered.
         * Currently it is a dummy function always returning true.
         * @param licenseNumber value
         * @return boolean
         */
        private boolean isLicenseNumberValid(final String licenseNumber) {
            //TODO: Replace this with your own logic
            return true;
        }

        /**
         * Shows or hides the progress UI.
         * @param progressView progress indicator
         * @param show true
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        private void showProgress(final View progressView, final boolean show) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // Uses the platform's short animation duration, so the fade matches system timing.
                final int shortAnimTime = getResources()
                        .getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set before the fade, so a shown spinner is visible while its alpha
                // rises. The listener sets it again when the fade ends, making a hide end as GONE.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Displays Captcha Dialog.
         * @param code ResponseCode
         * @param msg captcha Image as String
         * @param bitmapHash Hash String of Image
         * @param isRc boolean variable to determin if RC or DL
         */
        public void showDialog(final String code, final String msg,
                               final String bitmapHash, final boolean isRc) {
            // Shows the "201" payload in a CustomAlert together with its hash and RC/DL flag. The
            // listener turns the entered captcha into a PendingSubmit.
            final CustomAlert alert = new CustomAlert();
            alert.setContext(getActivity());
            alert.setContent(msg);
            alert.setBitmapHash(bitmapHash);
            alert.setIsRc(isRc);
            // The alert passes back the captcha value along with the hash and flag it was given.
            // These choose between the RC and DL keys below.
            alert.mListener = new OnSubmitListener() {
                @Override
                public void setOnAlert(final String captchaValue,
                                       final String bitmapHash, final boolean isRc) {
                    final HashMap<String, String> map = new HashMap<String, String>();
                    map.put("captchaValue", captchaValue);
                    if (isRc) {
                        // The number is read from the fields when the captcha is submitted, not
                        // from the original query. Editing a field in between changes what is
                        // sent.
                        map.put("rcOne", rc1EditText.getText().toString());
                        map.put("rcTwo", rc2EditText.getText().toString());
                        map.put("isRc", "true");
                    } else {
                        map.put("licenseNo", licenseEditText.getText().toString());
                        map.put("isRc", "false");
                    }
                    map.put("bitmapHash", bitmapHash);
                    // getActivity() is cast to Main2Activity, so this fragment assumes it is
                    // hosted by that activity.
                    map.put("gsfId", ((Main2Activity) getActivity()).getGsfAndroidId());
                    showProgress(isDLSelected ? progressViewLic : progressViewRc, true);
                    final PendingSubmit ps = new PendingSubmit(map);
                    ps.execute((Void) null);
                }
            };
            alert.show(getActivity().getFragmentManager(), "");
        }

        /**
         * Sends the typed number to an "Authorize/" path and keeps the response code, message and
         * image hash. onPostExecute then shows the result or opens the captcha dialog.
         */
        public class QueryLicenseRcNumber extends AsyncTask<Void, Void, Boolean> {

            /**
             * Captured when the task is constructed on the UI thread, so doInBackground does not
             * need to call getActivity().
             */
            private final Main2Activity parentActivity = (Main2Activity) getActivity();
            private final HashMap<String, String> valuePair;
            private String responseCode;
            private String responseMessage;
            private String bitmapHash;
            private String type;

            /**
             * type has to be "licenseNumber" or "regNumber". valuePair has to hold the matching
             * keys that attemptQuery puts in.
             */
            QueryLicenseRcNumber(final String type, final HashMap<String, String> valuePair) {
                this.valuePair = valuePair;
                this.type = type;
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                final String imei = parentActivity.getImei();
                final String phoneNumber = parentActivity.getPhoneNumber();
                String response = "";
                try {
                    final JSONObject obj = new JSONObject();
                    obj.put("imei", imei);
                    obj.put("phoneNumber", phoneNumber);
                    ResponseMessage res = null;
                    // For licence "AB12" the path is "Authorize/AB12". For rc1 "XY01AB" and rc2
                    // "1234" it is "Authorize/XY01AB/1234".
                    if (type.equals("licenseNumber")) {
                        final String uri = "Authorize/" + valuePair.get("licenseNumber");
                        response = Utility.callExternal(uri, getResources(), obj.toString());
                        res = Utility.makeLicenseResponse(response);
                    } else if (type.equals("regNumber")) {
                        final String uri = "Authorize/" + valuePair.get("rc1") + "/"
                                + valuePair.get("rc2");
                        response = Utility.callExternal(uri, getResources(), obj.toString());
                        res = Utility.makeRCResponse(response);
                    }
                    // res stays null for an unknown type, and then all three response fields stay
                    // null.
                    if (null != res) {
                        responseCode = res.getResponseCode();
                        responseMessage = res.getResponseMessage();
                        bitmapHash = res.getBitmapHash();
                    }

                } catch (MalformedURLException e) {
                    // doInBackground runs off the UI thread; showErrorMessage hands the Snackbar
                    // to the UI thread.
                    parentActivity.showErrorMessage("Exception Occurred");
                    e.printStackTrace();
                } catch (IOException e) {
                    // After any caught exception the response code is still null. onPostExecute
                    // therefore also shows "Invalid input or No data found" once this task
                    // finishes.
                    parentActivity.showErrorMessage("Exception Occurred");
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    parentActivity.showErrorMessage("Exception Occurred");
                    e.printStackTrace();
                } catch (CertificateException e) {
                    parentActivity.showErrorMessage("Exception Occurred");
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    parentActivity.showErrorMessage("Exception Occurred");
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    parentActivity.showErrorMessage("Exception Occurred");
                    e.printStackTrace();
                } catch (JSONException e) {
                    parentActivity.showErrorMessage("Exception Occurred");
                    e.printStackTrace();
                }
                // Always returns true, and onPostExecute ignores success and looks only at
                // responseCode.
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                // The guard is cleared first, so the fragment can start a new query as soon as
                // this result is handled.
                mQueryTask = null;
                // Putting the literal first keeps a null code from throwing. Only "100" counts as
                // success and is stored for sharing.
                if ("100".equals(responseCode)) {

                    parentActivity.setMessage(responseMessage);
                    if (type.equals("licenseNumber")) {
                        mDisplayPanelLic.setText(responseMessage);
                        mDisplayPanelCardLic.setVisibility(View.VISIBLE);
                    } else {
                        mDisplayPanelRc.setText(responseMessage);
                        mDisplayPanelCardRc.setVisibility(View.VISIBLE);
                    }
                } else if (type.equals("licenseNumber")) {
                    mDisplayPanelCardLic.setVisibility(View.INVISIBLE);
                    // On the licence branch, code "201" passes the message and bitmapHash to the
                    // captcha dialog with isRc false. Any other code, including null, shows the
                    // generic error.
                    if ((responseCode != null) && responseCode.equals("201")) {

                        showDialog(responseCode, responseMessage, bitmapHash, false);
                    } else {
                        parentActivity.showErrorMessage("Invalid input or No data found");
                    }
                } else {
                    mDisplayPanelCardRc.setVisibility(View.INVISIBLE);
                    if ((responseCode != null) && responseCode.equals("201")) {

                        // Same as the licence branch, but with isRc true, so the captcha submit
                        // sends rcOne and rcTwo.
                        showDialog(responseCode, responseMessage, bitmapHash, true);
                    } else {
                        parentActivity.showErrorMessage("Invalid input or No data found");
                    }
                }
                // The spinner is hidden on every outcome, including the one that opens the dialog.
                showProgress((type.equals("licenseNumber") ? progressViewLic : progressViewRc),
                        false);
            }

            @Override
            protected void onCancelled() {
                // Clearing the guard on cancel lets a later tap start a new query.
                mQueryTask = null;
                showProgress((type.equals("licenseNumber") ? progressViewLic : progressViewRc),
                        false);
            }

        }

        /**
         * Posts the captcha answer, image hash and GSF id to a "PendingSubmit/" path for the same
         * number. The result is then shown in the matching panel.
         */
        public class PendingSubmit extends AsyncTask<Void, Void, Boolean> {

            private final Main2Activity parentActivity = (Main2Activity) getActivity();
            private final HashMap<String, String> valuePair;
            private String responseCode;
            private String responseMessage;

            PendingSubmit(final HashMap<String, String> valuePair) {
                this.valuePair = valuePair;
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                // A licence of "AB12" gives "PendingSubmit/AB12". An RC pair "XY01AB"/"1234" gives
                // "PendingSubmit/XY01AB/1234".
                String uri = "PendingSubmit/";
                String response = "";
                try {
                    final JSONObject obj = new JSONObject();
                    // isRc is stored as the string "true" or "false" by the dialog listener, so it
                    // is compared as text.
                    if (valuePair.get("isRc").equals("true")) {
                        uri = uri + valuePair.get("rcOne") + "/" + valuePair.get("rcTwo");
                    } else {
                        uri = uri + valuePair.get("licenseNo");
                    }
                    // The number travels only in the path. The JSON body carries the captcha
                    // answer, the hash and the GSF id.
                    obj.put("captchaValue", valuePair.get("captchaValue"));
                    obj.put("bitmapHash", valuePair.get("bitmapHash"));
                    obj.put("gsfId", valuePair.get("gsfId"));
                    response = Utility.callExternal(uri, getResources(), obj.toString());
                    ResponseMessage res = null;
                    if (valuePair.get("isRc").equals("true")) {
                        res = Utility.makeRCResponse(response);
                    } else {
                        res = Utility.makeLicenseResponse(response);
                    }

                    // Response fields are copied only when the call and the parse complete. If an
                    // exception is caught, they stay null and onPostExecute shows the error
                    // branch.
                    responseCode = res.getResponseCode();
                    responseMessage = res.getResponseMessage();
                } catch (JSONException e) {
                    parentActivity.showErrorMessage("Please check your internet connection");
                    e.printStackTrace();
                } catch (IOException e) {
                    parentActivity.showErrorMessage("Please check your internet connection");
                    e.printStackTrace();
                } catch (CertificateException e) {
                    parentActivity.showErrorMessage("Please check your internet connection");
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    parentActivity.showErrorMessage("Please check your internet connection");
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    parentActivity.showErrorMessage("Please check your internet connection");
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    parentActivity.showErrorMessage("Please check your internet connection");
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                // The panel, the card and the spinner are all picked from the isRc flag in the map
                // built by the dialog.
                final boolean isRc = (valuePair.get("isRc").equals("true"));
                mQueryTask = null;
                // Code "100" shows and stores the message. Any other code, even "201", is reported
                // as an error here rather than opening another dialog.
                if ("100".equals(responseCode)) {

                    parentActivity.setMessage(responseMessage);
                    if (isRc) {
                        mDisplayPanelRc.setText(responseMessage);
                        mDisplayPanelCardRc.setVisibility(View.VISIBLE);
                    } else {
                        mDisplayPanelLic.setText(responseMessage);
                        mDisplayPanelCardLic.setVisibility(View.VISIBLE);
                    }
                } else {
                    parentActivity.showErrorMessage("Invalid input or No data found");
                    if (isRc) {
                        mDisplayPanelCardRc.setVisibility(View.INVISIBLE);
                    } else {
                        mDisplayPanelCardLic.setVisibility(View.INVISIBLE);
                    }
                }
                showProgress(isRc ? progressViewRc : progressViewLic, false);
            }

            @Override
            protected void onCancelled() {
                mQueryTask = null;
                showProgress(progressViewRc, false);
            }

        }

    }

    /**
     * Posts the notification token and GSF id to "Notification/tokenRegister". The receiver in
     * onCreate starts it.
     */
    public class RegisterNotification extends AsyncTask<Void, Void, Boolean> {

        private final HashMap<String, String> valuePair;
        private String responseCode;
        private String responseMessage;

        RegisterNotification(final HashMap<String, String> valuePair) {
            this.valuePair = valuePair;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            String response = "";
            try {
                final JSONObject obj = new JSONObject();
                // The body carries only "token" and "gsfId", taken from the map the receiver
                // built.
                final String uri = "Notification/tokenRegister";
                obj.put("token", valuePair.get("token"));
                obj.put("gsfId", valuePair.get("gsfId"));
                // The returned string is not read, so success and failure look the same apart from
                // caught exceptions.
                response = Utility.callExternal(uri, getResources(), obj.toString());

            } catch (JSONException e) {
                // Any caught exception shows a connection snackbar on the activity.
                // RegisterNotification is an inner class, so it can call showErrorMessage
                // directly.
                showErrorMessage("Please check your internet connection");
                e.printStackTrace();
            } catch (IOException e) {
                showErrorMessage("Please check your internet connection");
                e.printStackTrace();
            } catch (CertificateException e) {
                showErrorMessage("Please check your internet connection");
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                showErrorMessage("Please check your internet connection");
                e.printStackTrace();
            } catch (KeyStoreException e) {
                showErrorMessage("Please check your internet connection");
                e.printStackTrace();
            } catch (KeyManagementException e) {
                showErrorMessage("Please check your internet connection");
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Nothing happens after registration, in either the completed or the cancelled case.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Each position gets a new fragment with number position + 1. FragmentPagerAdapter keeps
         * those it has created in its FragmentManager.
         */
        @Override
        public Fragment getItem(final int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class).
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * Two pages. Position 0 is the RC form and position 1 is the licence form.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            String pageTitle = null;
            // The titles match the layouts chosen in onCreateView: position 0 is "Number Plate"
            // and position 1 is "Driving License".
            switch (position) {
                case 0:
                    pageTitle = "Number Plate";
                    break;
                case 1:
                    pageTitle = "Driving License";
                    break;
                default:
                    // Any position other than 0 or 1 returns a null title.
                    break;
            }
            return pageTitle;
        }
    }
}
