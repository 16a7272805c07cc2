/*
 * Builds and shows modal alert dialogs that close only through their buttons. showGasAlert does
 * the work: it adds a Dismiss button when hasDismiss is true and a positive button labeled optText
 * when that text is non-empty, each running its completion. The other show methods fix the titles,
 * texts and button choices and pass them through to it. getHtml turns markup into styled text for
 * messages.
 */
package com.britevia.amp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;

final class AmpAlerts {

    static void showGasAlert(Context context,
                                    String title,
                                    CharSequence message,
                                    boolean hasDismiss,
                                    String optText,
                                    AMP.AmpCompletion optCompletion,
                                    AMP.AmpCompletion dismissCompletion) {

        // Null completions become no-ops so the click listeners can call them without checks.
        final AMP.AmpCompletion complete = optCompletion != null ? optCompletion : new AMP.AmpCompletion() { public void onComplete() { } };
        final AMP.AmpCompletion disComplete = dismissCompletion != null ? dismissCompletion : new AMP.AmpCompletion() { public void onComplete() { } };

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Back and outside taps do not close the dialog, so a button press is the only way out.
        alertDialog.setCancelable(false);

        if (title != null && !title.isEmpty()) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);

        if (hasDismiss) {
            alertDialog.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // An exception from the completion is printed instead of escaping the click
                    // handler.
                    try {
                        disComplete.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (optText != null && !optText.isEmpty()) {
            alertDialog.setPositiveButton(optText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        complete.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    static void showGasAlertWithRetry(Context context, String title, CharSequence message, AMP.AmpCompletion completion) {
        // There is no Dismiss button, so Retry is the only way to close this alert.
        showGasAlert(context, title, message, false, "Retry", completion, null);
    }

    static void showGasAlertWithDismiss(Context context, String title, CharSequence message, AMP.AmpCompletion completion) {
        // The Dismiss button appears only when completion is non-null, and there is no positive
        // button.
        showGasAlert(context, title, message, completion != null, null, null, completion);
    }

    static void showGasAlertWithDismissAndRetry(Context context,
                                                       String title,
                                                       CharSequence message,
                                                       AMP.AmpCompletion dismissCompletion,
                                                       AMP.AmpCompletion retryCompletion) {
        // Retry is always shown; Dismiss appears only with a non-null dismissCompletion.
        showGasAlert(context,
                     title,
                     message,
                     dismissCompletion != null,
                     "Retry",
                     retryCompletion,
                     dismissCompletion);
    }

    static void showTermsAndConditionsAlert(Context context, CharSequence message, AMP.AmpCompletion completion) {
        showGasAlertWithDismiss(context, "Terms & Conditions", message, completion);
    }

    static void showOfflineAlert(Context context, AMP.AmpCompletion completion) {
        showGasAlertWithRetry(context, "Offline Alert", "You must be online to start this app. Please go online, then click the retry button.", completion);
    }

    static CharSequence getHtml(String html) {
        // The flags overload exists from API 24, where compact mode separates block elements with
        // single line breaks; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(html);
        }
    }
}
