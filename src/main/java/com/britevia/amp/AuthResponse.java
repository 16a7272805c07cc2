/*
 * Parses the JSON reply of an authentication call, and its constructor also writes into
 * AmpStorage. A non-empty token or login GUID is saved to preferences, while the server message
 * and missions list are always replaced. Missing keys fall back to false, "" or 0.
 */
package com.britevia.amp;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Parsed response of an authentication call
 */

class AuthResponse {

    // Login Data
    boolean success;
    String token;
    String loginGuid;
    String message;
    int tokenLifespan;
    int errorCode;
    ArrayList<String> missions;

    @Override
    public String toString() {
        return "Success: " + (success ? "Yes" : "No") +
                ", Token: " + token +
                ", LoginGUID: " + loginGuid +
                ", Message: " + message +
                ", TokenLifeSpan: " + tokenLifespan +
                ", Error Code: " + errorCode;
    }

    AuthResponse(JSONObject json) {
        // A reply without "Success" counts as a failure.
        success = json.optBoolean("Success", false);

        token = json.optString("Token", "");
        // An empty token is not saved, so a token stored earlier is kept.
        if (!token.isEmpty()) {
            AmpStorage.setGasToken(token);
        }

        loginGuid = json.optString("LoginGuid", "");
        if (!loginGuid.isEmpty()) {
            AmpStorage.setLoginGuid(loginGuid);
        }

        message = json.optString("Message", "");
        // The message is stored even when empty, which clears any earlier server message.
        AmpStorage.setAmpMessage(message);
        tokenLifespan = json.optInt("TokenLifespan", 0);
        errorCode = json.optInt("ErrorCode", 0);

        // optJSONArray gives null when "Missions" is absent or not an array, and the parsed result
        // replaces the stored missions either way.
        missions = AmpHelpers.stringArrayParse(json.optJSONArray("Missions"));
        AmpStorage.setAmpMissions(missions);
    }

}
