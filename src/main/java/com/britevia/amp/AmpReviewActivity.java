/*
 * Hosts the app-review prompt: leaves at once if there is no network or storage disallows reviews,
 * otherwise shows the vendor app's icon and name above a fragment container. The add fragment asks
 * yes, no or never. Yes swaps in the edit fragment, while no and never store a usage value and
 * close. The edit fragment calls onComplete to close. Both fragments get this activity as their
 * delegate in onAttachFragment, which also covers fragments the system restores after recreation.
 */
package com.britevia.amp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class AmpReviewActivity extends AppCompatActivity implements
        AmpReviewAddFragment.AmpReviewAddDelegate,
        AmpReviewEditFragment.AmpReviewEditDelegate {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage is initialised before the checks below read from it.
        AmpStorage.init(this);
        if (!AmpHelpers.isNetworkAvailable(getApplicationContext()))
        {
            // Returning right after finish skips setContentView and fragment setup for an activity
            // that is already closing.
            finish();
            return;
        }
        if (!AmpStorage.getCanReview())
        {
            finish();
            return;
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.hide();
        }
        // The keyboard starts hidden, and when it opens the window pans instead of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (AmpStorage.getScreenshotBlocking())
        {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.add_review_activity);
        setVendorIconAndName();
        // A recreated activity keeps the fragment that the system restored.
        if (savedInstanceState == null)
            showReviewAddFragment();
    }

    /**
     * Falls back to the system default icon and an empty title when no package named
     * AmpStorage.bundleId is installed; that exception is only logged.
     */
    void setVendorIconAndName() {
        ImageView vendorIcon = findViewById(R.id.review_vendor_icon);
        TextView vendorName = findViewById(R.id.review_vendor_app_name);
        String title = "";
        PackageManager pm = getPackageManager();
        Drawable drawable = pm.getDefaultActivityIcon();
        try {
            drawable = getPackageManager().getApplicationIcon(AmpStorage.bundleId);
            ApplicationInfo applicationInformation = pm.getApplicationInfo(AmpStorage.bundleId, 0);
            if (applicationInformation != null)
            {
                CharSequence applicationName = pm.getApplicationLabel(applicationInformation);
                title = applicationName.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        vendorIcon.setImageDrawable(drawable);
        vendorName.setText(title);
    }

    void showReviewAddFragment()
    {
        AmpReviewAddFragment reviewAddFragment = new AmpReviewAddFragment();
        // Added to the back stack so that dismissFragment's popBackStack can remove it again.
        getSupportFragmentManager().beginTransaction().add(R.id.review_content_view, reviewAddFragment, reviewAddFragment.toString()).addToBackStack(null).commit();
    }

    void showReviewEditFragment()
    {
        AmpReviewEditFragment reviewEditFragment = new AmpReviewEditFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.review_content_view, reviewEditFragment, reviewEditFragment.toString()).addToBackStack(null).commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof AmpReviewAddFragment) {
            AmpReviewAddFragment addFragment = (AmpReviewAddFragment) fragment;
            addFragment.setAmpReviewAddDelegate(this);
        } else if (fragment instanceof AmpReviewEditFragment) {
            AmpReviewEditFragment editFragment = (AmpReviewEditFragment) fragment;
            editFragment.setAmpReviewEditDelegate(this);
        }
    }

    public void dismissFragment() {
        // Pops the most recent back stack entry, which is the fragment added last.
        getSupportFragmentManager().popBackStack();
    }

    /*************************************************************************
     *** AmpReviewAddDelegate and AmpReviewEditDelegate
     *************************************************************************/

    @Override
    public void onYes() { // the activity will show another dialog
        // The pop is queued before the add, so the edit fragment takes the add fragment's place
        // rather than stacking over it.
        dismissFragment();
        showReviewEditFragment();
    }

    @Override
    public void onNo() { // dismiss the activity and don't mean it
        dismissFragment();
        // Stores 0 here, while onNever stores -2 and a successful submit in the edit fragment
        // stores -1, so the three outcomes leave distinct values.
        AmpStorage.setUsages(0);
        finish();
    }

    @Override
    public void onNever() { // dismiss the activity and mean it
        dismissFragment();
        AmpStorage.setUsages(-2);
        finish();
    }

    @Override
    public void onComplete() {
        // Called after a successful submit, after dismissing a failed one, and on cancel.
        dismissFragment();
        finish();
    }
}
