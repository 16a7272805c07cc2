/*
 * Shows a sign-in form where the user picks a login type from a spinner and enters a username and
 * password, then reports success or cancel to an AmpLoginDelegate. The spinner entries come from
 * setUpLoginTypes, which turns type names into pairs of display name and API name. When
 * AmpStorage.getAmpEnvironment() returns 0, the names are a fixed test pair and login is simulated
 * locally; otherwise they come from AmpApi.getAuthTypes. A live login sends the API name of the
 * selected entry to AmpApi.auth and routes the reply by HTTP status to a success, 401 or generic
 * error handler. The login button stays disabled while that call runs.
 */
package com.britevia.amp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AmpLoginFragment extends Fragment {
    private AmpLoginDelegate delegate;
    private Spinner loginTypeDropDown;
    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar loginTypeProgressBar;
    private ProgressBar loginProgressBar;
    private Button loginButton;
    private Button cancelButton;
    /**
     * Kept across view recreation: once filled, a later onCreateView reuses it and skips the
     * fetch.
     */
    private List<LoginType> loginTypes;

    void setAmpLoginDelegate(AmpLoginDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        setViews(view);

        // The test branch fills the spinner synchronously. The live branch hides the spinner
        // behind a progress bar until the auth types reply arrives.
        if (AmpStorage.getAmpEnvironment() == 0) {
            List<String> authTypes = new ArrayList<>(Arrays.asList("success", "fail"));
            setUpLoginTypes(authTypes);
            setUpSpinner();
        }
        else if (loginTypes == null || loginTypes.size() == 0) {
            loginTypeProgressBar.setVisibility(View.VISIBLE);
            loginTypeDropDown.setVisibility(View.INVISIBLE);
            AmpApi.ApiCompletion apiCompletion = new AmpApi.ApiCompletion() {

                @Override
                public void onComplete(int responseCode, String responseString) {
                    List<String> authTypes;
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // A non-200 reply falls back to the geoaxis and native types, so a failed
                        // request still fills the spinner.
                        authTypes = new ArrayList<>(Arrays.asList("geoaxis", "native"));
                    }
                    else {
                        JSONObject responseObject = AmpHelpers.getSafeJsonObject(responseString);
                        JSONArray authArray = responseObject.optJSONArray("Data");
                        // The Data array of names is parsed by AmpHelpers.stringArrayParse, and
                        // its entries go through setUpLoginTypes just like the fallback names.
                        authTypes = AmpHelpers.stringArrayParse(authArray);
                    }
                    setUpLoginTypes(authTypes);
                    setUpSpinner();
                }
            };
            AmpApi.getAuthTypes(apiCompletion);
        }
        else {
            setUpSpinner();
        }

        // Runs before the async reply arrives, so the label and buttons are ready while the types
        // load.
        showNeededViews(view);
        return view;
    }

    public void setViews(View view) {
        usernameField = view.findViewById(R.id.username_field);
        passwordField = view.findViewById(R.id.password_field);
        loginTypeDropDown = (Spinner) view.findViewById(R.id.login_type_drop_down);
        loginTypeProgressBar = (ProgressBar) view.findViewById(R.id.login_type_progressbar);
        loginProgressBar = (ProgressBar) view.findViewById(R.id.login_progressbar);
        loginButton = view.findViewById(R.id.login_button);
        cancelButton = view.findViewById(R.id.cancel_button);
    }

    public void showNeededViews(View view) {
        TextView loginReasonLabel = view.findViewById(R.id.login_reason_label);
        // The label text depends on the static request code held by AmpActivity: request, renew,
        // or the default reason.
        if (AmpActivity.ampActivityCode == AmpActivity.AMPACTIVITY_REQUEST) {
            loginReasonLabel.setText(getString(R.string.request_login_reason));
        }
        else if (AmpActivity.ampActivityCode == AmpActivity.AMPACTIVITY_RENEW) {
            loginReasonLabel.setText(getString(R.string.renew_login_reason));
        }
        else {
            loginReasonLabel.setText(getString(R.string.login_reason));
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonTapped();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButtonTapped();
            }
        });
    }

    /**
     * Matching ignores case and unknown names are skipped. For example, a reply of ["GeoAxis",
     * "native", "sso"] yields three entries: GEOAxIS Disadvantaged, GEOAxIS Austere and Native.
     * The test types share the API name NeverUse, since the test path never sends it. An empty
     * list gives an empty spinner.
     */
    private void setUpLoginTypes(List<String> authTypes) {
        List<LoginType> authenticationTypes = new ArrayList<>();
        for (String authType : authTypes) {
            switch (authType.toLowerCase()) {
                case "success":
                    authenticationTypes.add(new LoginType("Test Successful Login", "NeverUse"));
                    break;
                case "fail":
                    authenticationTypes.add(new LoginType("Test Failed Login", "NeverUse"));
                    break;
                case "geoaxis":
                    authenticationTypes.add(new LoginType("GEOAxIS Disadvantaged", "geoaxis.disadvantaged"));
                    authenticationTypes.add(new LoginType("GEOAxIS Austere", "geoaxis.austere"));
                    break;
                case "native":
                    authenticationTypes.add(new LoginType("Native", "native"));
                    break;
            }
        }

        loginTypes = authenticationTypes;
    }

    /**
     * Requires loginTypes to be set. It shows each display name in list order and swaps the
     * loading bar for the spinner.
     */
    void setUpSpinner() {
        List<String> spinnerArray = new ArrayList<String>();
        for (LoginType type : loginTypes) {
            spinnerArray.add(type.displayName);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            getActivity(), android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loginTypeDropDown.setAdapter(adapter);
        loginTypeProgressBar.setVisibility(View.GONE);
        loginTypeDropDown.setVisibility(View.VISIBLE);
    }

    /**
     * Only the login button is toggled, so cancel stays usable during a request.
     */
    private void disableButtons() {
        if (loginButton != null) {
            loginButton.setEnabled(false);
        }
    }

    private void enableButtons() {
        if (loginButton != null) {
            loginButton.setEnabled(true);
        }
    }

    private void loginButtonTapped() {
        // The test path shows the progress bar, blocks the calling thread for 500 ms, and hides
        // the bar again. Only a selection containing "Successful" records the test auth and
        // notifies the delegate; the failed test type simply returns.
        if (AmpStorage.getAmpEnvironment() == 0) {
            networkCallStarted();
            try {
                // simulate network latency
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            networkCallFinished();

            String selection = loginTypeDropDown.getSelectedItem().toString();
            if (selection.contains("Successful")) {
                AmpStorage.setVendorHasTestAuthed(true);
                delegate.loginAuthSuccessful();
            }
        }
        else {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String loginName = loginTypeDropDown.getSelectedItem().toString();
            // Maps the label shown in the spinner back to its API name, for example "GEOAxIS
            // Austere" to "geoaxis.austere".
            String loginType = getApiName(loginTypes, loginName);

            // This check runs after the mapping but before any network call. An empty field shows
            // a toast and leaves the form as it is.
            if (username.length() < 1 || password.length() < 1) {
                Toast.makeText(getActivity(), "You must include a username and password to login.",
                        Toast.LENGTH_LONG).show();
                return;
            }

            performLoginWithUsername(username, password, loginType);
        }
    }

    private void cancelButtonTapped() {
        delegate.loginCancel();
    }

    private void networkCallStarted() {
        disableButtons();
        startProgressBar();
    }

    private void networkCallFinished() {
        enableButtons();
        stopProgressBar();
    }

    private void startProgressBar() {
        loginProgressBar.setVisibility(View.VISIBLE);
    }

    private void stopProgressBar() {
        loginProgressBar.setVisibility(View.GONE);
    }

    public void performLoginWithUsername(String username, String password, String type) {
        networkCallStarted();
        AmpApi.auth(username, password, type, new AmpApi.ApiCompletion() {
            @Override
            public void onComplete(int responseCode, String responseString) {
                handleLoginResult(responseCode, responseString);
            }
        });
    }

    private void handleLoginResult(int responseCode, String responseString) {
        // Re-enables the login button before routing, so any outcome lets the user try again.
        // Unlike the license form, a 417 gets no special case and falls through to
        // handleOtherError.
        networkCallFinished();

        JSONObject responseObject = AmpHelpers.getSafeJsonObject(responseString);
        AuthResponse authResponse = new AuthResponse(responseObject);

        if (responseCode == HttpURLConnection.HTTP_OK) {
            handleSuccess(authResponse);
        }
        else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            handleAuthError(authResponse);
        }
        else {
            handleOtherError(responseCode, authResponse);
        }
    }

    private void handleSuccess(AuthResponse authResponse) {
        Log.d("ALF:handleSuccess", authResponse.toString());
        delegate.loginAuthSuccessful();
    }

    private void handleAuthError(AuthResponse authResponse) {
        Log.d("ALF:handleAuthError", authResponse.toString());

        String title = "Authentication Error";
        AMP.AmpCompletion ampCompletion = new AMP.AmpCompletion() {
            @Override
            public void onComplete() {}
        };
        // A 401 shows the server message as it is, with no fallback text.
        AmpAlerts.showGasAlertWithDismiss(getContext(), title, authResponse.message, ampCompletion);
    }

    private void handleOtherError(int responseCode, AuthResponse authResponse) {
        Log.d("ALF:handleOtherError", authResponse.toString());
        // The title carries the status, so a 500 reply gives "Error (500)". The message falls back
        // to "Server Error" when the reply has none or an empty one.
        String title = "Error (" + responseCode + ")";
        String message = "Server Error";
        if (authResponse.message != null && !authResponse.message.isEmpty()) {
            message = authResponse.message;
        }

        AmpAlerts.showGasAlertWithDismiss(getContext(), title, message, new AMP.AmpCompletion() {
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Pairs the label shown in the spinner with the value sent as the login type.
     */
    private class LoginType {
        String displayName;
        String apiName;

        LoginType(String display, String api) {
            displayName = display;
            apiName = api;
        }
    }

    /**
     * A linear search by exact, case-sensitive label in which the first match wins. An unknown
     * label yields an empty string, which loginButtonTapped still passes to AmpApi.auth.
     */
    static String getApiName(Collection<LoginType> loginTypes, String displayName) {
        for (LoginType type : loginTypes) {
            if (type.displayName.equals(displayName)) {
                return type.apiName;
            }
        }
        return "";
    }

    interface AmpLoginDelegate {
        void loginAuthSuccessful();
        void loginCancel();
    }
}
