/*
 * Hosts the sign-in screens in one activity and swaps them as the user moves between choices.
 * onAttachFragment hands each screen fragment this activity as its delegate. Each delegate
 * callback pops the current fragment off the back stack, then either records the next screen in
 * the static fragment field and adds it, or ends the activity with result 200. The static
 * ampActivityCode and fragment fields last for the whole process, so every fresh start reads them
 * again to pick the first screen. AmpStorage.init runs first because later steps read AmpStorage.
 */
package com.britevia.amp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public final class AmpActivity extends AppCompatActivity
                               implements AmpOptionsFragment.AmpOptionsDelegate,
                                          AmpLoginFragment.AmpLoginDelegate,
                                          AmpOauthFragment.AmpOAuthDelegate,
                                          AmpLicenseKeyFragment.AmpLicenseKeyDelegate {

    /**
     * Values for ampActivityCode; within this class only AMPACTIVITY_ERROR changes behavior,
     * routing onCreate to the error screen.
     */
    public final static int AMPACTIVITY_LOGIN = 1;
    public final static int AMPACTIVITY_REQUEST = 2;
    public final static int AMPACTIVITY_RENEW = 3;
    public final static int AMPACTIVITY_ERROR = 4;

    public static int ampActivityCode = AMPACTIVITY_LOGIN;

    /**
     * Values for fragment; showFragment maps each one to its screen and ignores any other value,
     * which leaves the content area empty.
     */
    public final static int FRAGMENT_OPTION = 1;
    public final static int FRAGMENT_LOGIN = 2;
    public final static int FRAGMENT_OAUTH = 3;
    public final static int FRAGMENT_LICENSE = 4;
    /**
     * Static as well, so a new start of the activity reopens the last chosen fragment instead of
     * the options screen.
     */
    static int fragment = FRAGMENT_OPTION;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getScreenshotBlocking, setVendorIconAndName and setAmpInfo, which all
        // read values that AmpStorage holds.
        AmpStorage.init(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // Pan mode shifts the window instead of resizing it, so the focused input stays visible
        // above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays when the
        // stored setting asks for it.
        if (AmpStorage.getScreenshotBlocking())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.amp_activity);

        setVendorIconAndName();
        setAmpInfo();

        // A recreated activity keeps the fragment that the system restored.
        if (savedInstanceState != null) {
            return;
        }
        // Every other code falls through to the remembered screen in fragment, which is the
        // options screen by default.
        if (ampActivityCode == AMPACTIVITY_ERROR) {
            showErrorFragment();
        } else {
            showFragment();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back neither pops a fragment nor closes the activity; finish is
        // reached only through success().
        Toast.makeText(this, "Can't go back.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //hide the keyboard when touch events happen
        View view = getCurrentFocus();
        // Runs on every touch event, moves included, and the event is then passed on unchanged so
        // views still receive it.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Shows the icon and label of the app whose package name is AmpStorage.bundleId, with the
     * system default activity icon as fallback.
     */
    void setVendorIconAndName() {
        ImageView iconView = findViewById(R.id.vendor_icon);
        TextView vendorTextView = findViewById(R.id.vendor_app_name);
        String appName = "";
        Drawable icon = null;


        PackageManager packageManager = getPackageManager();

        // default icon
        icon = packageManager.getDefaultActivityIcon();

        // try to get icon and name from vendor app
        try {
            // If the package is not found this call throws before icon or appName change, leaving
            // the default icon and an empty name.
            icon = getPackageManager().getApplicationIcon(AmpStorage.bundleId);
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(AmpStorage.bundleId, 0);
            if (applicationInfo != null)
                appName = packageManager.getApplicationLabel(applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        iconView.setImageDrawable(icon);
        vendorTextView.setText(appName);
    }

    void setAmpInfo() {
        TextView envText = findViewById(R.id.amp_environment_label);
        // The scheme prefix is dropped for display; the non-URL fallback from getEnvironmentUrl
        // passes through unchanged.
        String environment = AmpHelpers.getEnvironmentUrl().replace("https://", "");
        envText.setText(environment);

        TextView versionText = findViewById(R.id.amp_version_label);
        String version = "AMP Version 3.2.1";
        versionText.setText(version);
    }

    /**
     * Each show method adds rather than replaces a new fragment in content_view, tagged with its
     * toString, and records a back stack entry so dismissActivityFragment can remove it with one
     * pop.
     */
    private void showOptionsFragment() {
        AmpOptionsFragment optionsFragment = new AmpOptionsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_view, optionsFragment, optionsFragment.toString())
                .addToBackStack(null).commit();
    }

    private void showLoginFragment() {
        AmpLoginFragment loginFragment = new AmpLoginFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_view, loginFragment, loginFragment.toString())
                .addToBackStack(null).commit();
    }

    private void showOauthFragment() {
        AmpOauthFragment oAuthFragment = new AmpOauthFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_view, oAuthFragment, oAuthFragment.toString())
                .addToBackStack(null).commit();
    }

    private void showLicenseKeyFragment() {
        AmpLicenseKeyFragment licenseKeyFragment = new AmpLicenseKeyFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_view, licenseKeyFragment, licenseKeyFragment.toString())
                .addToBackStack(null).commit();
    }

    private void showErrorFragment() {
        AmpErrorFragment errorFragment = new AmpErrorFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_view, errorFragment, errorFragment.toString())
                .addToBackStack(null).commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Also runs for fragments the system restores after recreation, which is how they get
        // their delegate back when onCreate returns early. AmpErrorFragment gets no delegate.
        if (fragment instanceof AmpOptionsFragment) {
            ((AmpOptionsFragment) fragment).setAmpOptionsDelegate(this);
        } else if (fragment instanceof AmpLoginFragment) {
            ((AmpLoginFragment) fragment).setAmpLoginDelegate(this);
        } else if (fragment instanceof AmpOauthFragment) {
            ((AmpOauthFragment) fragment).setAmpOAuthDelegate(this);
        } else if (fragment instanceof AmpLicenseKeyFragment) {
            ((AmpLicenseKeyFragment) fragment).setAmpLicenseKeyDelegate(this);
        }
    }

    public void success() {
        // The result code is the literal 200 rather than RESULT_OK, with no data intent, so the
        // caller must test for 200. fragment is left as it was, so a later start reopens the
        // screen that succeeded.
        setResult(200, null);
        finish();
    }

    void showFragment() {
        switch (fragment) {
            case FRAGMENT_OPTION:
                showOptionsFragment();
                break;
            case FRAGMENT_LOGIN:
                showLoginFragment();
                break;
            case FRAGMENT_OAUTH:
                showOauthFragment();
                break;
            case FRAGMENT_LICENSE:
                showLicenseKeyFragment();
                break;
        }
    }

    @Override
    public void loginAuthSuccessful() {
        // Every callback pops first so only one screen sits in content_view at a time; the pop and
        // the add that follows are both queued and run in that order.
        dismissActivityFragment();
        success();
    }

    @Override
    public void loginCancel() {
        dismissActivityFragment();
        // Setting the static field before showFragment decides both the screen shown now and the
        // one a fresh start will open.
        fragment = FRAGMENT_OPTION;
        showFragment();
    }

    @Override
    public void callLogin() {
        dismissActivityFragment();
        fragment = FRAGMENT_LOGIN;
        showFragment();
    }

    @Override
    public void callOauth() {
        dismissActivityFragment();
        fragment = FRAGMENT_OAUTH;
        showFragment();
    }

    @Override
    public void callLicenseKey() {
        dismissActivityFragment();
        fragment = FRAGMENT_LICENSE;
        showFragment();
    }

    /**
     * popBackStack removes the newest entry, which is the fragment added by the last show method.
     */
    public void dismissActivityFragment() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void oauthSuccessful(String token) {
        dismissActivityFragment();
        // With a null token nothing is stored and the activity stays open. Dismissing the alert
        // returns to the options, as oauthCancel does.
        if (token != null) {
            // The token is stored before success() so it is already in AmpStorage when the caller
            // sees result 200.
            AmpStorage.setGasToken(token);
            success();
        } else {
            // Passing a completion makes the alert show a Dismiss button; the alert cannot be
            // closed by back or an outside tap.
            AmpAlerts.showGasAlertWithDismiss(this, "OAuth Error", "There was an issue with your OAuth result.", new AMP.AmpCompletion () {
                @Override
                public void onComplete() {
                    fragment = FRAGMENT_OPTION;
                    showFragment();
                }
            });
        }
    }

    @Override
    public void oauthCancel() {
        dismissActivityFragment();
        fragment = FRAGMENT_OPTION;
        showFragment();
    }

    @Override
    public void licenseAuthSuccessful() {
        dismissActivityFragment();
        success();
    }

    @Override
    public void licenseAuthCancel() {
        dismissActivityFragment();
        fragment = FRAGMENT_OPTION;
        showFragment();
    }
}
