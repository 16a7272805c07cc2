/*
 * Parses a subscription reply and, during construction, stores the license key, the expiration and
 * warning dates, and the rating status in AmpStorage. Each date is parsed and saved on its own, so
 * a bad date leaves only that field null.
 */
package com.britevia.amp;

import java.util.Date;

import org.json.JSONObject;

/**
 * Parsed response of a subscription call
 */

class SubscriptionAppResponse {

    // Subscription Data
    String userProductKey;
    boolean allowApp;
    boolean shouldRenew;
    Date expirationDate;
    Date expirationWarningDate;
    int errorCode;
    String message;
    String ratingStatus;
    boolean firstUsage; // True if no user product key was stored before this response

    SubscriptionAppResponse(JSONObject json) {
        // getUserProductKey returns "" for keys shorter than 32 characters, so a stored
        // 20-character key also counts as a first usage.
        String licenseKey = AmpStorage.getUserProductKey();

        // This must be read before the new key is written below, or a first response would never
        // report a first usage.
        firstUsage = (licenseKey == null || licenseKey.isEmpty());
        userProductKey = json.optString("UserProductKey", "");
        if (!userProductKey.isEmpty()) { // If new license key has been added
            AmpStorage.setUserProductKey(userProductKey);
        }

        allowApp = json.optBoolean("AllowApp", false);
        shouldRenew = json.optBoolean("ShouldRenew", false);

        // When parsing fails, the field stays null, nothing is stored, and construction goes on.
        try {
            String date = json.optString("ExpirationDate", "");
            if (!date.isEmpty()) {
                expirationDate = AmpHelpers.apiDateFormatter.parse(date);
                AmpStorage.setExpirationDate(expirationDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String date = json.optString("ExpirationWarningDate", "");
            if (!date.isEmpty()) {
                expirationWarningDate = AmpHelpers.apiDateFormatter.parse(date);
                AmpStorage.setExpirationWarningDate(expirationWarningDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        errorCode = json.optInt("ErrorCode", 0);
        message = json.optString("Message", "");
        ratingStatus = json.optString("RatingStatus", "");

        // The text is compared without regard to case, so "new" gives 1 and "OLD" gives 2.
        // Anything else, including a missing value, gives 0.
        if (ratingStatus.equalsIgnoreCase("New")) {
            AmpStorage.setAmpRatingsStatus(1);
        } else if (ratingStatus.equalsIgnoreCase("Old")) {
            AmpStorage.setAmpRatingsStatus(2);
        } else {
            AmpStorage.setAmpRatingsStatus(0);
        }
    }
}
