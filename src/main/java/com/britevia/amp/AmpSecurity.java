/*
 * Runs the licensing checks for the app: a local signature check, a clock-rollback check, and a
 * server "open app" call whose result is turned into a call on the delegate (success, login,
 * offline, fatal or rerun error, requested, unverified email). The static openAppCode records
 * which credential has been tried, so openApp uses the stored user product key first and the gas
 * token second before asking for a login. Renewal, product requests and token validation are
 * asynchronous: each server reply is parsed into a SubscriptionAppResponse or ResultView and can
 * lead to dialogs whose buttons call back into this class. Error text is stored through AmpStorage
 * or carried in the response for the delegate to show.
 */
package com.britevia.amp;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

class AmpSecurity {
    /**
     * Levels of the credential escalation: none, then user product key, then gas token. The
     * delegate's login callbacks receive one of these to say which credential to ask for.
     */
    static final int OPENAPP_NONE = 0;
    static final int OPENAPP_UPK = 1;
    static final int OPENAPP_TOKEN = 2;

    /**
     * Server error codes read from SubscriptionAppResponse.errorCode and mapped to delegate
     * callbacks in handleAmpErrorCode.
     */
    static final int AMP_ERROR_PRODUCT_NOT_FOUND = 10;
    static final int AMP_ERROR_INVALID_PRODUCT = 15;
    static final int AMP_ERROR_INVALID_SIGNATURE = 20;
    static final int AMP_ERROR_INVALID_CREDENTIALS = 30;
    static final int AMP_ERROR_FORCE_LOGIN = 35;
    static final int AMP_ERROR_INVALID_REQUEST = 40;
    static final int AMP_ERROR_INVALID_COMPENSATION = 50;
    static final int AMP_ERROR_INVALID_SUBSCRIPTION = 60;
    static final int AMP_ERROR_FORCE_UPDATE = 65;
    static final int AMP_ERROR_SUBSCRIPTION_REVOKED = 70;
    static final int AMP_ERROR_UNVERIFIED_EMAIL = 80;
    static final int AMP_ERROR_SYSTEM_ERROR = 500;

    private final Context context;
    private AmpSecurityDelegate delegate;

    /**
     * Static, so every AmpSecurity instance shares it. It only rises from 0 to 1 to 2 within this
     * class, which stops openApp from retrying a credential it has already sent.
     */
    static int openAppCode = 0;

    /**
     * Used as an hour limit in isGoodDate: 24 hours, not a conversion factor.
     */
    private int DAYS_TO_HOURS = 24;
    /**
     * 3,600,000 ms in one hour.
     */
    private int HOURS_TO_MILLISECONDS = 60*60*1000;

    AmpSecurity(Context context) {
        // The context must also implement AmpSecurityDelegate, or this cast throws
        // ClassCastException.
        this.delegate = (AmpSecurityDelegate)context;

        this.context = context;
    }

    boolean isGoodSignature() {
        // An empty string means the signature passed. Any text is the failure reason, and it is
        // saved as the error message for display.
        String validationString = AmpHelpers.getSignatureValidationString();
        if (validationString.length() > 0) {
            AmpStorage.setErrorTitle("Signature Error");
            AmpStorage.setErrorMessage(validationString);
            return false;
        }

        return true;
    }

    boolean isGoodDate(Context context) {
        // Called on every check; whether it overwrites an existing first-run date depends on
        // AmpStorage.
        AmpStorage.setFirstRunDate(context);
        Date lastRunDate = AmpStorage.getLastRunDate();
        if (lastRunDate != null) {
            Date currentDate = Calendar.getInstance().getTime();
            // Positive only when the stored last run lies in the future, which means the clock was
            // set back. Example: last run stored 30 hours ahead gives 30 * 3,600,000 ms, so hours
            // = 30 > 24 and the app is expired. Integer division truncates, so 24.9 hours gives 24
            // and still passes.
            long diff = lastRunDate.getTime() - currentDate.getTime();
            long hours = diff / HOURS_TO_MILLISECONDS;
            if (hours > DAYS_TO_HOURS) {
                AmpStorage.expireApp();
                AmpStorage.setErrorTitle("DateTime Error");
                AmpStorage.setErrorMessage("We have detected an invalid date. Please go into your system settings to update to the current date and time.");
                return false;
            }
        }

        // Only reached when the date passed, so a rolled-back clock never replaces the stored
        // later date.
        AmpStorage.setLastRunDate();

        return true;
    }

    /*
     *
     * OPEN APP
     *
     */

    void openApp() {
        Log.v("Open App", "Opening app call with code of " + String.valueOf(openAppCode));

        // Example: with openAppCode 0 and a non-empty key, the key is tried. On a later call with
        // code 1, the key branch is skipped and the token is tried if present. When neither branch
        // applies, the user is asked to log in with no credential level.
        if (openAppCode < OPENAPP_UPK && !AmpStorage.getUserProductKey().isEmpty()) {
            // If user has a UPK, use that first.
            openAppCode = OPENAPP_UPK;
            callOpenApp();
        } else if (openAppCode < OPENAPP_TOKEN && !AmpStorage.getGasToken().isEmpty()) {
            // Then use a token.
            openAppCode = OPENAPP_TOKEN;
            callOpenApp();
        } else {
            delegate.securityLoginForOpen(OPENAPP_NONE);
        }
    }

    private void callOpenApp() {
        AmpApi.openApp(new AmpApi.ApiCompletion() {
            @Override
            public void onComplete(int statusCode, String content) {
                handleOpenApp(statusCode, content);
            }
        });
    }

    private void handleOpenApp(int statusCode, String content) {
        // A getSafeJsonObject result is used even for non-200 replies, so the error branches can
        // read the server's message.
        JSONObject jsonResponse = AmpHelpers.getSafeJsonObject(content);
        SubscriptionAppResponse sar = new SubscriptionAppResponse(jsonResponse);

        // A 200 means the server answered, not that the app is allowed. The response flags decide
        // that.
        if (statusCode == 200) {
            handleOpenOrRenewAppResults(sar);
        } else if (statusCode == 401) {
            // If open app was not authorized, ask for a login with the upk or token not yet tried.
            // If both were tried, handle it as unauthorized.
            if (!AmpStorage.getUserProductKey().isEmpty() && openAppCode < OPENAPP_UPK) {
                delegate.securityLoginForOpen(OPENAPP_UPK);
            } else if (!AmpStorage.getGasToken().isEmpty() && openAppCode < OPENAPP_TOKEN) {
                AmpStorage.setUserProductKey("");
                delegate.securityLoginForOpen(OPENAPP_TOKEN);
            } else {
                handleOpenOrRenewAppUnauthorized(sar);
            }
        } else {
            // Any other status: run app in offline mode.
            delegate.securityRunOffline();
        }
    }

    /*
     *
     * OPEN APP HANDLERS
     *
     */

    private void handleOpenOrRenewAppResults(SubscriptionAppResponse sar) {
        // Priority order: renewal prompt first, then allow, then a positive error code. Only a
        // response with none of these reaches handleUnspecifiedError.
        if (sar.shouldRenew) {
            handleShouldRenew(sar);
            return;
        } else if (sar.allowApp) {
            handleAllowApp(sar);
            return;
        }

        if (sar.errorCode > 0) {
            handleAmpErrorCode(sar);
            return;
        }

        handleUnspecifiedError(sar);
    }

    private void handleShouldRenew(final SubscriptionAppResponse sar) {
        final String title;
        // allowApp here means the app still runs, so renewal is optional and the message states
        // the stored expiration date. Otherwise renewal is required.
        if (sar.allowApp) {
            title = "Renewal Available";
            Date expDate = AmpStorage.getExpirationDate();
            String expDateString = AmpHelpers.shortDateFormatter.format(expDate);
            if (sar.message == null || sar.message.isEmpty()) {
                sar.message = "Your application will expire on " + expDateString + ". Would you like to renew this application?";
            }
        } else {
            title = "Renewal Required";
            if (sar.message == null || sar.message.isEmpty()) {
                sar.message = "You must renew this application to continue to use it.";
            }
        }

        // The token is validated before the dialog appears, so the button label can ask for a
        // login when no valid token exists.
        checkForToken(new CheckTokenCompletion() {
            @Override
            public void onCheckTokenComplete(boolean result) {
                String buttonString = "Renew";
                if (!result) {
                    buttonString = "Login to Renew";
                }

                // Not cancelable, so the user must press a button. When allowApp is false the only
                // button is the positive one.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(sar.message)
                        .setPositiveButton(buttonString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A compensation error cannot be fixed by renewing, so the
                                // product-request flow is used instead.
                                if (sar.errorCode == AMP_ERROR_INVALID_COMPENSATION) {
                                    requestProduct(sar);
                                } else {
                                    renewApp();
                                }
                            }
                        });

                if (sar.allowApp) {
                    alertDialogBuilder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // Dismissing an optional renewal continues as an allowed open, which
                            // also counts a usage.
                            handleAllowApp(null);
                        }
                    });
                }

                alertDialogBuilder.create().show();
            }
        });
    }

    private void handleAllowApp(SubscriptionAppResponse sar) {
        // Increment usages only when the stored count is non-negative.
        int usages = AmpStorage.getUsages();
        // A negative stored count is written back unchanged. Example: 3 becomes 4, while -1 stays
        // -1.
        if (usages >= 0) {
            usages++;
        }
        AmpStorage.setUsages(usages);

        delegate.securitySuccess("Success", sar);
    }

    private void handleAmpErrorCode(SubscriptionAppResponse sar) {
        // Fatal codes go to securityErrorFatal, and recoverable ones go to securityErrorRerun.
        switch (sar.errorCode) {
            case AMP_ERROR_UNVERIFIED_EMAIL:
                delegate.securityUnverifiedEmail("Unverified Email", sar);
                break;
            case AMP_ERROR_PRODUCT_NOT_FOUND:
                delegate.securityErrorFatal("Product Not Found", sar);
                break;
            case AMP_ERROR_INVALID_PRODUCT:
                delegate.securityErrorFatal("Invalid Product", sar);
                break;
            case AMP_ERROR_INVALID_SIGNATURE:
                delegate.securityErrorFatal("Invalid Signature", sar);
                break;
            case AMP_ERROR_INVALID_CREDENTIALS:
                delegate.securityErrorRerun("Invalid Credentials", sar);
                break;
            case AMP_ERROR_FORCE_LOGIN:
                // A forced login asks the delegate for a login at the user-product-key level.
                delegate.securityLoginForOpen(OPENAPP_UPK);
                break;
            case AMP_ERROR_INVALID_REQUEST:
                delegate.securityErrorRerun("Invalid App Request", sar);
                break;
            case AMP_ERROR_INVALID_COMPENSATION:
                // A compensation or subscription error whose message mentions a pending approval
                // is reported as an outstanding request rather than an error.
                if (sar.message.contains("pending approval")) {
                    delegate.securityAppRequested("App Requested", sar);
                } else {
                    delegate.securityErrorRerun("Invalid App Compensation", sar);
                }
                break;
            case AMP_ERROR_INVALID_SUBSCRIPTION:
                if (sar.message.contains("pending approval")) {
                    delegate.securityAppRequested("App Requested", sar);
                } else {
                    delegate.securityErrorRerun("Invalid App Subscription", sar);
                }
                break;
            case AMP_ERROR_FORCE_UPDATE:
                delegate.securityErrorFatal("App Update Required", sar);
                break;
            case AMP_ERROR_SUBSCRIPTION_REVOKED:
                delegate.securityErrorFatal("App Subscription Revoked", sar);
                break;
            case AMP_ERROR_SYSTEM_ERROR:
                delegate.securityErrorRerun("System Error", sar);
                break;
            // No delegate method is called for an unlisted code.
            default:
                // Unknown codes are ignored.
                break;
        }
    }

    private void handleUnspecifiedError(final SubscriptionAppResponse sar) {
        if (sar.message == null || sar.message.isEmpty()) {
            sar.message = "This application is unavailable.";
        }

        // The app is expired before the delegate is told, so a rerun starts from the expired
        // state.
        AmpStorage.expireApp();

        delegate.securityErrorRerun("Error", sar);
    }

    private void handleOpenOrRenewAppUnauthorized(SubscriptionAppResponse sar) {
        if (sar.message == null || sar.message.isEmpty()) {
            sar.message = "There was an authentication issue.";
        }
        // An expired token leads to a token-level login; any other 401 text is reported as an
        // authentication error.
        if (sar.message.contains("Token has expired")) {
            delegate.securityLoginForOpen(OPENAPP_TOKEN);
        } else {
            delegate.securityErrorRerun("Authentication Issue", sar);
        }
    }

    /*
     *
     * USER ACTIONS
     *
     */

    private void requestProduct(final SubscriptionAppResponse sar) {
        // A cancel action exists only when the app is still allowed; otherwise null is passed to
        // the alert.
        AMP.AmpCompletion cancelCompletion = null;
        if (sar.allowApp) {
            cancelCompletion = new AMP.AmpCompletion() {
                @Override
                public void onComplete() {
                    delegate.securitySuccess();
                }
            };
        }

        final AMP.AmpCompletion requestButtonTappedFinal = new AMP.AmpCompletion() {
            @Override
            public void onComplete() {
                // Runs only from the Request button shown after a successful token check.
                AmpApi.requestProduct(new AmpApi.ApiCompletion() {
                    @Override
                    public void onComplete(int statusCode, String content) {
                        JSONObject jsonResponse = AmpHelpers.getSafeJsonObject(content);
                        ResultView rv = new ResultView(jsonResponse);
                        if (statusCode == 200) {
                            // The server's message is preferred; default text fills in only when
                            // it is empty.
                            if (rv.message.isEmpty()) {
                                rv.message = "Your product request has been submitted and is now pending approval.";
                            }
                            AmpAlerts.showGasAlertWithDismiss(context, null, rv.message, new AMP.AmpCompletion() {
                                @Override
                                public void onComplete() {
                                    delegate.securitySuccess();
                                }
                            });
                        } else {
                            if (rv.message.isEmpty()) {
                                rv.message = "There was a problem with your request. Would you like to try again?";
                            }
                            AmpAlerts.showGasAlertWithDismissAndRetry(context, null, rv.message, new AMP.AmpCompletion() {
                                @Override
                                public void onComplete() {
                                    delegate.securitySuccess();
                                }
                            }, new AMP.AmpCompletion() {
                                @Override
                                public void onComplete() {
                                    // Retry starts the whole flow again, including a fresh token
                                    // check and a new request alert.
                                    requestProduct(sar);
                                }
                            });
                        }
                    }
                });
            }
        };

        // Copied into a final local so the anonymous completion below can read it.
        final AMP.AmpCompletion cancelCompletionFinal = cancelCompletion;

        checkForToken(new CheckTokenCompletion() {
            @Override
            public void onCheckTokenComplete(boolean result) {
                // When the token check fails, the alert shows "Login to Request" with no request
                // action attached.
                if (result) {
                    AmpAlerts.showGasAlert(context, "Request", sar.message, sar.allowApp, "Request", requestButtonTappedFinal, cancelCompletionFinal);
                } else {
                    AmpAlerts.showGasAlert(context, "Request", sar.message, sar.allowApp, "Login to Request", null, cancelCompletionFinal);
                }
            }
        });
    }

    void renewApp() {
        // Renewing needs a gas token, so without one the delegate is asked for a token-level
        // login.
        if (AmpStorage.getGasToken().isEmpty()) {
            delegate.securityLoginForRenew(OPENAPP_TOKEN);
        } else {
            AmpApi.renewApp(new AmpApi.ApiCompletion() {
                @Override
                public void onComplete(int statusCode, String content) {
                    JSONObject jsonResponse = AmpHelpers.getSafeJsonObject(content);
                    SubscriptionAppResponse sar = new SubscriptionAppResponse(jsonResponse);

                    if (statusCode == 200) {
                        // A successful renewal reply goes through the same handling as an open-app
                        // reply, so it can prompt again, allow the app or report an error.
                        handleOpenOrRenewAppResults(sar);
                    } else {
                        if (sar.message == null || sar.message.isEmpty()) {
                            sar.message = "There was a problem renewing your application. Would you like to try again?";
                        }

                        // Dismiss continues into the app. Retry goes through a renewal login with
                        // no credential level instead of calling renewApp again.
                        AmpAlerts.showGasAlertWithDismissAndRetry(context, null, sar.message, new AMP.AmpCompletion() {
                            @Override
                            public void onComplete() {
                                delegate.securitySuccess();
                            }
                        }, new AMP.AmpCompletion() {
                            @Override
                            public void onComplete() {
                                delegate.securityLoginForRenew(OPENAPP_NONE);
                            }
                        });
                    }
                }
            });
        }
    }

    /*
     *
     * HELPERS
     *
     */

    private void checkForToken(final CheckTokenCompletion completion) {
        // Only a null token skips the server. An empty token is still sent for validation.
        if (AmpStorage.getGasToken() == null) {
            completion.onCheckTokenComplete(false);
            return;
        }

        AmpApi.validateToken(new AmpApi.ApiCompletion() {
            @Override
            public void onComplete(int statusCode, String content) {
                if (statusCode == 200) {
                    JSONObject json = AmpHelpers.getSafeJsonObject(content);
                    // The server may return a refreshed token. It replaces the stored one only
                    // when non-empty; otherwise the current token is kept.
                    String newToken = json.optString("Token", "");
                    if (!newToken.isEmpty()) {
                        AmpStorage.setGasToken(newToken);
                    }
                    completion.onCheckTokenComplete(true);
                } else {
                    // Token was not validated, so clear it.
                    AmpStorage.setGasToken("");
                    completion.onCheckTokenComplete(false);
                }
            }
        });
    }
}
