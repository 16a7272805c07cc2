/*
 * Sends each AMP request as a JSON POST without blocking the caller and reports back on the main
 * thread. Each public call builds its own fields with body(), and post() then adds the device,
 * login and app fields read from AmpStorage. The base URL is looked up on every call, so setting
 * or clearing BASE_URL_SETTING takes effect from the next request. The network work runs on a new
 * thread, and the completion is posted through a Handler bound to the main looper.
 */
package com.britevia.amp;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls to the AMP server. Each sends one POST with a JSON body off the main thread and hands the
 * status and the response body to its completion on the main thread. A request that cannot be
 * made gives status 0, so the callers take their error paths.
 */
final class AmpApi {

    /**
     * A system property that names another base URL than the environment's, e.g. a server on this
     * machine.
     */
    static final String BASE_URL_SETTING = "amp.base.url";

    /**
     * statusCode is 0 when the request failed, and content is then "". For a status of 400 or
     * more, content holds the error body.
     */
    interface ApiCompletion {
        void onComplete(int statusCode, String content);
    }

    /**
     * An empty property counts as unset. The base is joined to the path with "/", so a base that
     * ends in a slash gives a double slash.
     */
    static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_SETTING, "");
        return url.isEmpty() ? AmpHelpers.getEnvironmentUrl() : url;
    }

    /**
     * Sends only the common fields that post() adds.
     */
    static void getAuthTypes(ApiCompletion completion) {
        post("api/AuthTypes", new JSONObject(), completion);
    }

    static void auth(String username, String password, String type, ApiCompletion completion) {
        post("api/Auth", body("Username", username, "Password", password, "AuthType", type), completion);
    }

    static void licenseAuth(String firstName, String lastName, String email, String licenseKey, ApiCompletion completion) {
        post("api/LicenseAuth", body("FirstName", firstName, "LastName", lastName, "Email", email, "LicenseKey", licenseKey), completion);
    }

    static void getTerms(ApiCompletion completion) {
        post("api/Terms", new JSONObject(), completion);
    }

    /**
     * The int rating is boxed, so it is sent as a JSON number and not as a string.
     */
    static void addReview(int rating, String title, String body, ApiCompletion completion) {
        post("api/Review", body("Rating", rating, "Title", title, "Body", body), completion);
    }

    /**
     * Even positions are names and odd positions their values, so body("Rating", 4, "Title",
     * "Handy") gives {"Rating":4,"Title":"Handy"}. With org.json, putting a null value leaves that
     * name out. A JSONException from put is rethrown unchecked, so callers need no try block.
     */
    private static JSONObject body(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2)
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static void post(final String path, final JSONObject json, final ApiCompletion completion) {
        // Created on the calling thread, but bound to the main looper, so the completion runs on
        // the main thread whichever thread made the call.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        final String url = getBaseUrl() + "/" + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String content = "";
                try {
                    // These fields are added to the caller's object inside the worker. They
                    // overwrite any same-named entries and take the AmpStorage values as they are
                    // at send time.
                    json.put("DeviceId", AmpStorage.getDeviceId());
                    json.put("VendorId", AmpStorage.getVendorId());
                    json.put("LoginGuid", AmpStorage.getLoginId());
                    json.put("BundleId", AmpStorage.bundleId);
                    json.put("VersionCode", AmpStorage.versionCode);
                    json.put("Token", AmpStorage.getGasToken());
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    // A connect wait over 15 s or a read wait over 30 s throws an IOException,
                    // which ends up as status 0.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    status = connection.getResponseCode();
                    // The error stream can be null, for example when the error has no body, so a
                    // null stream gives "" instead of a read.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    content = in == null ? "" : read(in);
                    connection.disconnect();
                } catch (IOException | JSONException | RuntimeException e) {
                    status = 0;
                }
                final int statusCode = status;
                final String body = content;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(statusCode, body);
                    }
                });
            }
        }).start();
    }

    /**
     * The bytes are gathered first and decoded at the end, so a UTF-8 character split across two
     * 4096-byte reads still decodes correctly. The try block closes the stream.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
