package com.britevia.amp;

import org.json.JSONObject;

/**
 * Generic result with success flag, message and data
 */

class ResultView {

    // Result Data
    boolean success;
    String message;
    JSONObject data;

    ResultView(JSONObject json) {
        success = json.optBoolean("Success", false);
        message = json.optString("Message", "");
        data = json.optJSONObject("Data");
    }
}
