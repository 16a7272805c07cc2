/*
 * Collects a first name, last name, email address and formatted license key, sends them through
 * AmpApi.licenseAuth, and reports the outcome to an AmpLicenseKeyDelegate that the host sets
 * before use. A TextWatcher on the key field rewrites every edit into groups of four allowed
 * characters joined by dashes, so the submit check only needs to test the length. A submit or
 * terms request shows the progress bar and disables both buttons. The license reply restores them
 * as soon as it arrives, while the terms path restores them only from the completion handed to the
 * terms alert. Replies with HTTP 200, 417, 401 and any other code each go to their own handler.
 */
package com.britevia.amp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class AmpLicenseKeyFragment extends Fragment {
    /**
     * Receives the success and cancel callbacks. The cancel, success and expectation-failed paths
     * call it without a null check, so it must be set before the view can be tapped.
     */
    private AmpLicenseKeyDelegate delegate;
    private EditText licenseKeyField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private Button submitButton;
    private Button termsButton;
    private ProgressBar progressBar;

    void setAmpLicenseKeyDelegate(AmpLicenseKeyDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.license_key_fragment, container, false);
        firstNameField = view.findViewById(R.id.first_name_field);
        lastNameField = view.findViewById(R.id.last_name_field);
        emailField = view.findViewById(R.id.email_field);
        licenseKeyField = view.findViewById(R.id.license_key_field);
        // The watcher holds this field so it can replace the field's text and move its cursor
        // after each edit.
        licenseKeyField.addTextChangedListener(new LicenseKeyTextWatcher(licenseKeyField));

        termsButton = view.findViewById(R.id.terms_button);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsButtonTapped();
            }
        });

        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButtonTapped();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.license_progressbar);
        // Stays hidden until a license or terms request starts.
        progressBar.setVisibility(View.GONE);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.licenseAuthCancel();
            }
        });

        return view;
    }

    private void enableButtons() {
        submitButton.setEnabled(true);
        termsButton.setEnabled(true);
    }

    private void disableButtons() {
        submitButton.setEnabled(false);
        termsButton.setEnabled(false);
    }

    private void submitButtonTapped() {
        // Names and email are only checked for being non-empty, so any content passes. Each failed
        // check shows a dismiss alert whose completion does nothing, and returns before any
        // network call.
        if (firstNameField.length() == 0 || lastNameField.length() == 0 || emailField.length() == 0) {
            String title = "Error";
            String message = "Please ensure you have entered your First Name, Last Name, and Email Address.";
            AMP.AmpCompletion ampCompletion = new AMP.AmpCompletion() {
                @Override
                public void onComplete() {}
            };

            AmpAlerts.showGasAlertWithDismiss(getContext(), title, message, ampCompletion);
            return;
        }

        // The watcher only lets correctly placed characters stay, so a length of 19 means exactly
        // 16 allowed characters with dashes at indexes 4, 9 and 14, which is a complete key.
        // Anything shorter is a partial key.
        if (licenseKeyField.length() != 19) {
            String title = "Error";
            String message = "Please ensure you have typed the license key correctly.";
            AMP.AmpCompletion ampCompletion = new AMP.AmpCompletion() {
                @Override
                public void onComplete() {}
            };

            AmpAlerts.showGasAlertWithDismiss(getContext(), title, message, ampCompletion);
            return;
        }

        // Both buttons stay disabled until handleLicenseAuthCompletion runs, which blocks a second
        // submit or a terms request while this one is pending.
        progressBar.setVisibility(View.VISIBLE);
        disableButtons();

        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String licenseKey = licenseKeyField.getText().toString();
        AmpApi.ApiCompletion apiCompletion = new AmpApi.ApiCompletion() {
            @Override
            public void onComplete(int responseCode, String responseString) {
                handleLicenseAuthCompletion(responseCode, responseString);
            }
        };

        // The reply is handled in handleLicenseAuthCompletion, and this method returns right away.
        AmpApi.licenseAuth(firstName, lastName, email, licenseKey, apiCompletion);
    }

    /**
     * Restores the progress bar and buttons before routing, so every outcome leaves the form
     * usable again. The body is parsed once with AmpHelpers.getSafeJsonObject and wrapped in an
     * AuthResponse for all handlers. It is then routed by status: 200 to handleSuccess, 417 (HTTP
     * Expectation Failed) to handleExpectationFailed, 401 to handleAuthError, and any other code
     * to handleOtherError.
     */
    void handleLicenseAuthCompletion(int responseCode, String responseString) {
        progressBar.setVisibility(View.GONE);
        enableButtons();

        JSONObject responseObject = AmpHelpers.getSafeJsonObject(responseString);
        AuthResponse authResponse = new AuthResponse(responseObject);

        if (responseCode == HttpURLConnection.HTTP_OK) {
            handleSuccess(authResponse);
        }
        else if (responseCode == 417) {
            handleExpectationFailed(authResponse);
        }
        else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            handleAuthError(authResponse);
        }
        else {
            handleOtherError(responseCode, authResponse);
        }
    }

    private void handleSuccess(AuthResponse authResponse) {
        // The license-authenticated flag is stored before the delegate is told, so whatever the
        // delegate does next can already read it.
        AmpStorage.setUserAuthedWithLicenseKey();
        delegate.licenseAuthSuccessful();
    }

    private void handleExpectationFailed(AuthResponse authResponse) {
        // A 417 with error code 80 still counts as a successful license authentication: the server
        // message is stored and the delegate is notified. Any other error code shows the message
        // in an alert offering a retry, with no completion.
        if (authResponse.errorCode == 80) {
            AmpStorage.setLicenseMessage(authResponse.message);
            delegate.licenseAuthSuccessful();
        }
        else {
            String title = "Action Required";
            AmpAlerts.showGasAlertWithRetry(getContext(), title, authResponse.message, null);
        }
    }

    private void handleAuthError(AuthResponse authResponse) {
        String title = "Authentication Error";
        AMP.AmpCompletion ampCompletion = new AMP.AmpCompletion() {
            @Override
            public void onComplete() {}
        };
        // A 401 shows the server's message as it is, without the fallback text that
        // handleOtherError supplies.
        AmpAlerts.showGasAlertWithDismiss(getContext(), title, authResponse.message, ampCompletion);
    }

    private void handleOtherError(int responseCode, AuthResponse authResponse) {
        // The status code goes into the title, so a 503 reply gives "Error (503)". The message
        // falls back to "Server Error" when the reply has no message or an empty one.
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

    private void termsButtonTapped() {
        // Unlike submit, the progress bar and buttons are restored only in the completion passed
        // to showTermsAndConditionsAlert, not when the reply arrives.
        progressBar.setVisibility(View.VISIBLE);
        disableButtons();

        AmpApi.ApiCompletion apiCompletion = new AmpApi.ApiCompletion() {
            @Override
            public void onComplete(int responseCode, String responseString) {
                // This fallback text is shown for any non-200 reply, or for a reply whose Message
                // field is missing or empty. A usable Message is converted from HTML by
                // AmpAlerts.getHtml.
                CharSequence terms = "There was a problem getting the terms & conditions. Please contact an administrator for assistance.";
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseObject = AmpHelpers.getSafeJsonObject(responseString);
                    String message = responseObject.optString("Message", "");
                    if (!message.isEmpty()) {
                        terms = AmpAlerts.getHtml(message);
                    }
                }

                AmpAlerts.showTermsAndConditionsAlert(getContext(), terms, new AMP.AmpCompletion() {
                    @Override
                    public void onComplete() {
                        enableButtons();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };

        AmpApi.getTerms(apiCompletion);
    }

    /**
     * Keeps the key field in the form XXXX-XXXX-XXXX-XXXX. onTextChanged records where the user's
     * edit happened. afterTextChanged then either accepts the text and positions the cursor, or
     * rebuilds it from its allowed characters and sets it back, which re-enters the watcher for a
     * second pass that places the cursor.
     */
    private class LicenseKeyTextWatcher implements TextWatcher {
        private EditText editText;
        /**
         * Position and size of the last user edit as reported by onTextChanged: the start index,
         * the number of characters replaced, and the number of characters inserted.
         */
        private int start, before, count;
        /**
         * False only while the watcher's own setText is running, so the rebuild does not overwrite
         * the recorded user edit.
         */
        private boolean changeSelectionPosition = true;
        /**
         * Set to false when an excluded character (0, 1, I, O, i or o) was dropped from the last
         * edit. This makes changeSelection hold the cursor back instead of advancing it, and the
         * flag is reset once the cursor is placed.
         */
        private boolean validInput = true;

        private static final int TOTAL_SYMBOLS = 19; // size of pattern 0000-0000-0000-0000/ХХХХ-ХХХХ-ХХХХ-ХХХХ
        private static final int TOTAL_DIGITS =16; // max numbers of digits in pattern: 0000 x 4
        private static final int DIVIDER_MODULO = 5; // means divider position is every 5th symbol beginning with 1
        private static final int DIVIDER_POSITION = 4; // means divider position is every 4th symbol
        private static final char DIVIDER = '-';

        public LicenseKeyTextWatcher(EditText editText) {
            super();
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (changeSelectionPosition) {
                this.start = start;
                this.before = before;
                this.count = count;
            }
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            // Example: with "ABCD" in the field, typing E gives "ABCDE", which fails because index
            // 4 must be a dash. It is rebuilt to "ABCD-E" and set back, and that setText calls
            // this method again with correct text, which lands in the else branch.
            if (!isInputCorrect(s)) {
                char[] digits = getDigitArray(s);
                String res = buildCorrectString(digits);
                changeSelectionPosition = false;
                editText.setText(res);
            }
            else {
                // Uses the start and count recorded for the user's edit, not the rebuild's. The
                // result is clamped to the text length because the rebuild may have dropped
                // characters.
                int newPosition = changeSelection();
                if (newPosition > editText.getText().length()) {
                    newPosition = editText.getText().length();
                }
                editText.setSelection(newPosition);
                changeSelectionPosition = true;
                validInput = true;
            }
        }

        private boolean isInputCorrect(Editable s) {
            // Text longer than 19 fails outright. An index i must hold a dash when i+1 is a
            // multiple of 5, which means indexes 4, 9 and 14, and every other index must pass
            // isValidCharacter. A partial key such as "AB" or "ABCD-" counts as correct.
            boolean isCorrect = s.length() <= TOTAL_SYMBOLS;
            for (int i = 0; i < s.length(); i++) {
                if (!(i > 0 && (i + 1) % DIVIDER_MODULO == 0)) {
                    isCorrect &= isValidCharacter(s.charAt(i));
                }
                else {
                    isCorrect &= DIVIDER == s.charAt(i);
                }
            }
            return isCorrect;
        }

        /**
         * The array is filled from index 0 with no gaps, so the zero-char check only skips the
         * unused tail. A dash follows indexes 3, 7 and 11 when a character sits there. Four kept
         * characters give "ABCD-" and five give "ABCD-E", and the last index, 15, never gets a
         * dash.
         */
        private String buildCorrectString(char[] digits) {
            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < digits.length; i++) {
                if (digits[i] != 0) {
                    formatted.append(digits[i]);
                    if (i > 0 && i < (digits.length - 1) && (((i + 1) % DIVIDER_POSITION) == 0)){
                        formatted.append(DIVIDER);
                    }
                }
            }
            return formatted.toString();
        }

        /**
         * Copies at most 16 allowed characters in order and ignores the rest. Excluded characters
         * clear validInput, while dashes and other symbols are dropped without affecting it.
         * Unfilled slots stay as char 0.
         */
        private char[] getDigitArray(Editable s) {
            char[] digits = new char[TOTAL_DIGITS];
            int index = 0;
            for (int i = 0; i < s.length() && index < TOTAL_DIGITS; i++) {
                char current = s.charAt(i);
                if (isValidCharacter(current)) {
                    digits[index] = current;
                    index++;
                }
                else if (isInvalidChar(current)) {
                    validInput = false;
                }
            }
            return digits;
        }

        /**
         * Any letter or digit as defined by Character.isLetterOrDigit passes except the excluded
         * set, so letters outside A-Z are accepted too.
         */
        private boolean isValidCharacter(char character) {
            return Character.isLetterOrDigit(character) && !isInvalidChar(character);
        }

        private int changeSelection() {
            // The cursor starts just past the edit, and for a deletion (count not above before)
            // that position is used as is. A single valid insertion landing on a multiple of 5
            // below 19 skips the dash: "ABCD-E" came from start 4 and count 1, so 5 becomes 6. A
            // paste of several characters sends the cursor to 19, which the caller clamps. After
            // an excluded character was dropped, the cursor moves back one unless it is already on
            // a multiple of 5.
            int newPosition = start + count;
            if (count > before) {
                if (!validInput) {
                    newPosition =  newPosition % DIVIDER_MODULO == 0? newPosition: newPosition - 1;
                }
                else if (count > 1) {
                    newPosition = TOTAL_SYMBOLS;
                }
                else {
                    newPosition = newPosition % DIVIDER_MODULO == 0 && newPosition < TOTAL_SYMBOLS? ++newPosition: newPosition;
                }
            }
            return newPosition;
        }

        private boolean isInvalidChar(char c) {
            return c == '1' || c == '0' || c == 'I' || c == 'O' || c == 'i' || c == 'o';
        }
    }

    /**
     * Implemented by the host. Success is also signalled for a 417 reply carrying error code 80.
     */
    interface AmpLicenseKeyDelegate {
        void licenseAuthSuccessful();
        void licenseAuthCancel();
    }
}
