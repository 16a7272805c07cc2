/*
 * Shows the sign-in choices (username login, OAuth, license key and touch) and passes each tap to
 * a delegate the host sets with setAmpOptionsDelegate. That delegate must be set before any tap or
 * result arrives, because it is used without a null check. A touch sign-in starts GasActivity for
 * a result, and onActivityResult hides the progress bar and reports success to the delegate. The
 * static loginType and firstTimeTouch are shared by every instance and outlive the fragment.
 * Together they decide whether the touch button appears and whether touch sign-in starts by
 * itself, which happens at most once while the class stays loaded.
 */
package com.britevia.amp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public final class AmpOptionsFragment extends Fragment {
    /**
     * Request code that onActivityResult matches to recognise the touch result; other codes
     * reaching this fragment are ignored.
     */
    private final int TOUCH_AUTH_C = 3564;
    static boolean firstTimeTouch = true;
    static int LOGIN_WITH_USERNAME = 1;
    static int LOGIN_WITH_TOUCH = 2;
    static int LOGIN_NO_TOUCH = 3;
    /**
     * Static and shared across instances. The checks below rely on the order 1 < 2 < 3: "<
     * LOGIN_WITH_TOUCH" matches only LOGIN_WITH_USERNAME, and "<=" adds LOGIN_WITH_TOUCH.
     */
    static int loginType = LOGIN_WITH_USERNAME;
    private ImageButton touchIdButton;
    private ProgressBar optionProgressBar;
    private AmpOptionsDelegate delegate;

    void setAmpOptionsDelegate(AmpOptionsDelegate listener) {
        delegate = listener;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.options_fragment, container, false);
        showNeededViews(rootView);
        showInProgress(false);
        // Defers the automatic touch prompt to the UI thread's queue, so the activity starts after
        // onCreateView has returned the view rather than during inflation.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Auto-starts only when touch is available and preferred first, no touch sign-in
                // has been recorded yet (loginType is LOGIN_WITH_USERNAME), and it has not run
                // before; the flag is cleared first so a recreated view does not launch it again.
                if (AmpStorage.getAmpHasTouch() && loginType < LOGIN_WITH_TOUCH && AmpStorage.getAmpTouchFirst() && firstTimeTouch) {
                    firstTimeTouch = false;
                    touchIdButtonTapped();
                }
            }
        });
        return rootView;
    }

    public void showNeededViews(View rootView) {
        Button loginButton = rootView.findViewById(R.id.option_login_button);
        Button oauthButton = rootView.findViewById(R.id.option_oauth_button);
        Button licenseKeyButton = rootView.findViewById(R.id.option_license_button);
        // Kept in fields because showInProgress and the error alert's completion use them after
        // this method returns.
        touchIdButton = rootView.findViewById(R.id.touch_id_button);
        optionProgressBar = rootView.findViewById(R.id.option_progressbar);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButtonTapped();
            }
        });
        oauthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oAuthButtonTapped();
            }
        });
        licenseKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                licenseKeyButtonTapped();
            }
        });
        // After a touch login (LOGIN_WITH_TOUCH) the button is offered again.
        if (AmpStorage.getAmpHasTouch() && loginType <= LOGIN_WITH_TOUCH) {
            touchIdButton.setVisibility(View.VISIBLE);
            touchIdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    touchIdButtonTapped();
                }
            });
        } else if (loginType == LOGIN_WITH_TOUCH) {
            // Reached only when touch is now unavailable but the last sign-in used it. Example:
            // hasTouch false and loginType 2 shows the alert and sets 3, so the next view takes
            // the final branch and simply hides the button.
            loginType = LOGIN_NO_TOUCH;
            // Copies the current button so the completion hides this view's button even if a later
            // showNeededViews reassigns the field.
            final ImageButton touchMe = touchIdButton;
            AmpAlerts.showGasAlertWithDismiss(getContext(), "Touch ID Auth Error", "There was an issue authorizing you with Touch ID. Please try logging in a different way.", new AMP.AmpCompletion() {
                @Override
                public void onComplete() {
                    touchMe.setVisibility(View.GONE);
                }
            });
        } else {
            touchIdButton.setVisibility(View.GONE);
        }
    }

    /**
     * @param show Shows or hides the in progress indicator.
     */
    public void showInProgress(boolean show) {
        if (show) {
            optionProgressBar.setVisibility(View.VISIBLE);
        } else {
            optionProgressBar.setVisibility(View.GONE);
        }
    }

    private void loginButtonTapped() {
        delegate.callLogin();
    }

    private void oAuthButtonTapped() {
        delegate.callOauth();
    }

    private void licenseKeyButtonTapped() {
        delegate.callLicenseKey();
    }

    private void touchIdButtonTapped() {
        // Hidden again in onActivityResult once GasActivity returns.
        showInProgress(true);
        Intent touchIntent = new Intent(getContext(), GasActivity.class);
        touchIntent.putExtra("requestCode", GasActivity.TOUCH_ID_KEY);
        // Calling the fragment's own startActivityForResult sends the result back to this
        // fragment's onActivityResult.
        startActivityForResult(touchIntent, TOUCH_AUTH_C);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            case TOUCH_AUTH_C:
                optionProgressBar.setVisibility(View.GONE);
                if(resultCode == Activity.RESULT_OK)
                {
                    // Recording LOGIN_WITH_TOUCH keeps the button visible on later views ("<="
                    // test) but stops the automatic launch ("<" test).
                    loginType = LOGIN_WITH_TOUCH;
                    delegate.loginAuthSuccessful();
                }
                else if(resultCode != Activity.RESULT_FIRST_USER)
                {
                    final ImageButton touchMe = touchIdButton;
                    AmpAlerts.showGasAlertWithDismiss(getContext(), "Touch ID Auth Error", "There was an issue authorizing you with Touch ID. Please try logging in a different way.", new AMP.AmpCompletion() {
                        @Override
                        public void onComplete() {
                            touchMe.setVisibility(View.GONE);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Host callbacks; loginAuthSuccessful is invoked only after a RESULT_OK from the touch
     * activity.
     */
    interface AmpOptionsDelegate {
        void callLogin();
        void callOauth();
        void callLicenseKey();
        void loginAuthSuccessful();
    }
}
