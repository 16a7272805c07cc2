/*
 * Static helpers for the sign-in code: a network check, mapping the stored environment number to a
 * server address, checking the build signature against this app, classifying the license
 * expiration date, lenient JSON parsing, and a location listener that keeps the newest fix in
 * AmpStorage. Several read from AmpStorage, so they reflect whatever it holds at the moment of the
 * call.
 */
package com.britevia.amp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AmpHelpers {

    static boolean isNetworkAvailable(Context context) {
        // A missing service and no active network both count as offline, while a network that is
        // still connecting counts as available.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    static String getEnvironmentUrl() {
        // Unknown environment numbers, 0 included, return the non-URL marker TESTING.
        switch (AmpStorage.getAmpEnvironment()) {
            case 1: // stage
                return "https://apps-stage.nga.mil";
            case 2: // igapp
                return "https://apps-igapp.nga.mil";
            case 3: // production
                return "https://apps.nga.mil";
            case 4: // CTI DMZ
                return "https://apps-dmz.cticore.com";
            case 5: // Azure DMZ
                return "https://apps-dmz.azurewebsites.net";
            default:
                return "TESTING";
        }
    }

    /**
     * Returns an empty string when everything matches, otherwise one sentence per mismatch joined
     * together; the first three "!"-separated parts are read as environment, bundle id and version
     * code.
     */
    static String getSignatureValidationString() {
        String message = "";

        String[] parsedSignature = AMP.getSignature().split("!");

        // a complete signature has more than three parts
        if (parsedSignature.length <= 3) {
            if (parsedSignature[0].isEmpty()) {
                return "This product is misconfigured and will not run. Please report that a signature is missing to the administrators.";
            } else {
                return message;
            }
        }
        String signatureEnvironment = parsedSignature[0].toLowerCase();
        String signatureBundleId    = parsedSignature[1];
        String signatureVersionCode = parsedSignature[2];

        // the signature must match the selected AMP environment
        switch (AmpStorage.getAmpEnvironment()) {
            // Matched by substring on the lowercased text, so a part reading STAGE passes for
            // environment 1; environment 3 and unknown values have no case and skip this check.
            case 1:
                if (!signatureEnvironment.contains("stage")) {
                    message += "Built for NGA_STAGE, but signature shows " + signatureEnvironment + ". ";
                }
                break;
            case 2:
                if (!signatureEnvironment.contains("igapp")) {
                    message += "Built for NGA_IGAPP, but signature shows " + signatureEnvironment + ". ";
                }
                break;
            case 4:
                if (!signatureEnvironment.contains("dmz")) {
                    message += "Built for CTI_DMZ, but signature shows " + signatureEnvironment + ". ";
                }
                break;
            case 5:
                if (!signatureEnvironment.contains("azure")) {
                    message += "Built for AZURE_DMZ, but signature shows " + signatureEnvironment + ". ";
                }
                break;
        }

        // the signature must name this app's bundle id
        if (!AmpStorage.bundleId.equalsIgnoreCase(signatureBundleId)) {
            message += "App ID is " + AmpStorage.bundleId + ", but signature shows " + signatureBundleId + ". ";
        }

        // Compared as decimal text, so versionCode 12 against "012" counts as a mismatch, while
        // the bundle id check above ignores case.
        String ampAppVersion = String.valueOf(AmpStorage.versionCode);
        if (!ampAppVersion.equalsIgnoreCase(signatureVersionCode)) {
            message = message + "Version code is " + ampAppVersion + ", but signature shows " + signatureVersionCode + ".";
        }

        return message;
    }

    static final int EXPIRATION_STATUS_NOT_EXPIRED = 0;
    static final int EXPIRATION_STATUS_EXPIRES_WITHIN_THIRTY_DAYS = 1;
    static final int EXPIRATION_STATUS_EXPIRED = 2;

    /**
     * Locale.US keeps day names, month names and digits in English whatever the device locale.
     */
    static SimpleDateFormat longDateFormatter = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
    static SimpleDateFormat apiDateFormatter   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static SimpleDateFormat shortDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    /**
     * For example, an expiration 10 days ahead gives status 1 and one 40 days ahead gives 0; at
     * the exact expiration instant now is not after it, so the status is still 1.
     */
    static int getExpirationStatus() {
        int expirationStatus;

        Date now = new Date();
        Date expirationDate = AmpStorage.getExpirationDate();
        // A missing date counts as expired, so an unset license is never reported as valid.
        if (expirationDate == null) {
            return EXPIRATION_STATUS_EXPIRED;
        }

        Calendar thirtyDaysBeforeExpirationDate = Calendar.getInstance();
        thirtyDaysBeforeExpirationDate.setTime(expirationDate);
        thirtyDaysBeforeExpirationDate.add(Calendar.DATE,-30);

        if (now.after(expirationDate)) {
            expirationStatus = EXPIRATION_STATUS_EXPIRED;
        } else if (now.after(thirtyDaysBeforeExpirationDate.getTime())) {
            expirationStatus = EXPIRATION_STATUS_EXPIRES_WITHIN_THIRTY_DAYS;
        } else {
            expirationStatus = EXPIRATION_STATUS_NOT_EXPIRED;
        }

        return expirationStatus;
    }

    static String getExpiringSoonMessage(Context context) {
        Date expirationDate = AmpStorage.getExpirationDate();
        String expiration = shortDateFormatter.format(expirationDate);
        // The date, formatted as MM/dd/yyyy, fills the placeholder in the expires_soon_message
        // string resource.
        return context.getString(R.string.expires_soon_message, expiration);
    }

    /**
     * Never throws: null, empty or unparseable text all give an empty object, and unparseable text
     * is logged in full.
     */
    static JSONObject getSafeJsonObject(String data) {
        if (data == null || data.isEmpty()) {
            return new JSONObject();
        }

        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            Log.e("JSON Object Exception", data);
            json = new JSONObject();
        }
        return json;
    }

    static String defaultString(String inputString, String defaultString) {
        return (inputString == null || inputString.isEmpty()) ? defaultString : inputString;
    }

    /**
     * A null array gives an empty list; elements that are not strings are turned into text by
     * optString instead of failing.
     */
    static ArrayList<String> stringArrayParse(JSONArray jsonArray) {
        ArrayList<String> returnArray = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                returnArray.add(jsonArray.optString(i));
            }
        }
        return returnArray;
    }

    //region LocationListener

    public static LocationListener locationListener = new LocationListener() {
        // Each new fix overwrites the stored location, so AmpStorage holds the latest one; the
        // other callbacks are required by the interface and do nothing.
        public void onLocationChanged(Location location) {
            AmpStorage.setAmpLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle bundle) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    //endregion

}
