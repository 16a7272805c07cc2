package com.britevia.amp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

final class AmpStorage {

    // App Management Class Variables

    private static SharedPreferences preferences;
    private static SharedPreferences loginKeychain;
    private static SharedPreferences touchIdKeychain;

    private static int ampEnvironment;
    private static int ampLoginRequirement;
    private static int ampUsagesBeforeRatingsPrompt;
    private static int ampRatingsStatus;
    private static int ampDuration;

    private static String ampSignature = "";
    private static String ampMessage = "";
    private static String encryptedUsername;
    private static String encryptedPassword;
    private static String encryptedLoginType;

    private static boolean ampAllowLicenseKeys = true;
    private static boolean ampScreenshotBlocking;
    private static boolean ampTouchFirst = true;

    private static Location ampLocation;

    // State Management Class Variables

    private static ArrayList<String> ampMissions = new ArrayList<>();

    // Auth Variables

    private static String ampToken = "";
    private static boolean ampHasTouch = false;
    private static String licenseMessage = "";

    // Other Variables

    static String deviceName = "";
    static String formFactor = "";
    static String bundleId = "";
    static int versionCode = 0;

    // Error Handling

    private static String errorTitle = "";
    private static String errorMessage = "";

    // Preference Single Variables

    private static String FIRST_RUN_DATE_KEY = "INST_DATE";
    private static String LAST_RUN_DATE_KEY = "LAST_OPENED_DATE";
    private static String EXPIRATION_DATE_KEY = "EXP_DATE";
    private static String EXPIRATION_WARNING_DATE_KEY = "EXP_WARNING_DATE";
    private static String USAGES_KEY = "TIMES_APP_USED";
    private static String USER_PRODUCT_KEY = "UserProductKey";
    private static String USER_AUTHED_WITH_LICENSE_KEY = "userAuthedWithLicenseKey";
    private static String VENDOR_HAS_TEST_AUTHED_KEY = "vendorHasTestAuthedKey";
    private static String VENDOR_ID_KEY = "VendorId";
    private static String DEVICE_ID_KEY = "DeviceId";
    private static String LOGIN_GUID_KEY = "LOGIN_GUID";
    private static String GAS_TOKEN_KEY = "GAS_TOKEN";
    private static String TOUCH_USERNAME = "GASu";
    private static String TOUCH_PASSWORD = "GASp";
    private static String TOUCH_LOGINTYPE = "GASa";

    /**
     * Initializes preferences, device information and IDs
     * @param context Context that the app is running under
     */

    static void init(Context context) {
        setPreferences(context);
        setDeviceInformation(context);
        setDeviceId(context);
        setVendorId(context);
    }

    /**
     * Opens the preference stores and loads migrated and Touch ID data
     * @param context Context that the app is running under
     */

    // Preferences!
    private static void setPreferences(Context context) {
        preferences = context.getSharedPreferences("AMP" + context.getPackageName(), Context.MODE_PRIVATE);
        loginKeychain = context.getSharedPreferences("LoginKeychain", Context.MODE_PRIVATE);
        touchIdKeychain = context.getSharedPreferences("TouchIdKeychain", Context.MODE_PRIVATE);

        checkForAsmclData(context);
        checkForTouchId();
    }

    /**
     * Reads device name, form factor, version code and package name
     * @param context Context that the app is running under
     */

    private static void setDeviceInformation(Context context) {
        deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        if (deviceName == null) {
            deviceName = "";
        }

        formFactor = "Phone"; // Default to phone
        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics(); // Check for screen size (tablet vs phone)
        int dpWidth = (int) (metrics.widthPixels / metrics.density);

        if (dpWidth > 720) {
            formFactor = "Tablet";
        }

        PackageManager pm = context.getPackageManager();
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            bundleId = pm.getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the environment type
     * @return integer representing the environment type
     */

    // Environment
    static int getAmpEnvironment() {
        return ampEnvironment;
    }

    static void setAmpEnvironment(int ampEnvironment) {
        AmpStorage.ampEnvironment = ampEnvironment;
    }

    /**
     * Gets the stored signature
     * @return String representing the signature
     */

    // Signature
    static String getAmpSignature() {
        return ampSignature;
    }

    static void setAmpSignature(String signature) {
        ampSignature = signature;
    }

    /**
     * Gets the login requirement
     * @return Integer representing the login requirement
     */

    // Login Requirement
    static int getAmpLoginRequirement() {
        return ampLoginRequirement;
    }

    static void setAmpLoginRequirement(int loginRequirement) {
        AmpStorage.ampLoginRequirement = loginRequirement;
    }

    /**
     * Gets the stored duration
     * @return Integer representing the duration
     */

    // Duration
    static int getAmpDuration() {
        return ampDuration;
    }

    static void setAmpDuration(int duration) {
        AmpStorage.ampDuration = duration;
    }

    /**
     * Gets a boolean determining if license keys are allowed
     * @return Boolean representing allotted status
     */

    // Allow License Keys
    static boolean getAmpAllowLicenseKeys() {
        return ampAllowLicenseKeys;
    }

    static void setAmpAllowLicenseKeys(boolean allowLicenseKeys) {
        ampAllowLicenseKeys = allowLicenseKeys;
    }

    /**
     * Gets the amount of times the app can be opened before it prompts users
     * to leave a review
     * @return Integer representing the amount of usages before prompt
     */

    // Ratings Usages Prompt
    static int getAmpUsagesBeforeRatingsPrompt() {
        return ampUsagesBeforeRatingsPrompt;
    }

    static void setAmpUsagesBeforeRatingsPrompt(int ampUsagesBeforeRatingsPrompt) {
        AmpStorage.ampUsagesBeforeRatingsPrompt = ampUsagesBeforeRatingsPrompt;
    }

    /**
     * Gets the status the app should use for the ratings prompt
     * @return Integer representing the prompt type
     */

    // Ratings Status
    static int getAmpRatingsStatus() {
        return ampRatingsStatus;
    }

    static void setAmpRatingsStatus(int ampRatingsStatus) {
        AmpStorage.ampRatingsStatus = ampRatingsStatus;
    }

    /**
     * Gets the latitude of the stored location
     * @return String representing latitude, empty if no location is set
     */

    // Location
    static String getAmpLatitude() {
        return ampLocation == null ? "" : String.valueOf(ampLocation.getLatitude());
    }

    static String getAmpLongitude() {
        return ampLocation == null ? "" : String.valueOf(ampLocation.getLongitude());
    }

    static void setAmpLocation(Location currentLocation) {
        ampLocation = currentLocation;
    }

    /**
     * Sets whether user has Touch ID enabled on their device
     * @param value Boolean representing the Touch ID status
     */

    // Has Touch ID
    static void setAmpHasTouch(boolean value) {
        ampHasTouch = value;
    }

    static boolean getAmpHasTouch() {
        return ampHasTouch;
    }

    /**
     * Gets the server message, if present
     * @return String representing the message
     */

    // Server Messages
    static String getAmpMessage() {
        return ampMessage;
    }

    static void setAmpMessage(String message) {
        ampMessage = message;
    }

    // License Messages
    static String getLicenseMessage() {
        return licenseMessage;
    }

    static void setLicenseMessage(String message) {
        licenseMessage = message;
    }

    /**
     * Gets the stored list of missions
     * @return List of missions
     */

    // Missions
    static ArrayList<String> getAmpMissions() {
        return ampMissions;
    }

    static void setAmpMissions(ArrayList<String> missions) {
        ampMissions = missions;
    }

    /**
     * Sets the device ID and add it to preferences
     * @param context Context that the app is running under
     */

    // Device ID
    private static void setDeviceId(Context context) {
        String deviceId = getSafePreferences(preferences, DEVICE_ID_KEY, "");

        if (deviceId.isEmpty()) { // If device ID hasn't been set yet
            StringBuilder provisionalDeviceId = new StringBuilder();
            provisionalDeviceId.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            if (provisionalDeviceId.toString().equals("null")) { // If device ID is null, generate a random value
                provisionalDeviceId = new StringBuilder(UUID.randomUUID().toString());
            }

            if (provisionalDeviceId.length() < 16) { // Pad ID to at least 16 characters
                int missingCharacters = 16 - provisionalDeviceId.length();
                for (int i = 0; i < missingCharacters; i++) {
                    provisionalDeviceId.append(0);
                }
            }

            setDeviceId(provisionalDeviceId.toString());
        }
    }

    static void setDeviceId(String deviceId) {
        writeToPreference(preferences, DEVICE_ID_KEY, deviceId);
    }

    static String getDeviceId() {
        String defaultValue = "";

        if (ampEnvironment == 0) { // If we're in a testing environment
            defaultValue = "testdeviceid";
        }

        return getSafePreferences(preferences, DEVICE_ID_KEY, defaultValue);
    }

    // Login ID
    static String getLoginId() {
        String defaultValue = "";

        if (ampEnvironment == 0) { // If we're in a testing environment
            defaultValue = "testloginid";
        }

        return getSafePreferences(preferences, LOGIN_GUID_KEY, defaultValue);
    }

    static void setLoginGuid(String value) { writeToPreference(preferences, LOGIN_GUID_KEY, value); }

    /**
     * Gets whether screenshotting should be blocked
     * @return Boolean representing blocking status
     */

    // Screenshot Blocking
    static void setScreenshotBlocking(boolean block) {
        ampScreenshotBlocking = block;
    }

    static boolean getScreenshotBlocking() {
        return ampScreenshotBlocking;
    }

    /**
     * Sets whether touch should be prompted first
     * @param touchFirst Boolean determining touch display status
     */

    // Touch First Screen
    static void setAmpTouchFirst(boolean touchFirst) {
        ampTouchFirst = touchFirst;
    }

    static boolean getAmpTouchFirst() {
        return ampTouchFirst;
    }

    // Custom Error Messages
    static String getErrorTitle() {
        return errorTitle;
    }

    static void setErrorTitle(String errorTitle) {
        AmpStorage.errorTitle = errorTitle;
    }

    static String getErrorMessage() {
        return errorMessage;
    }

    static void setErrorMessage(String errorMessage) {
        AmpStorage.errorMessage = errorMessage;
    }

    // Gas Token
    static String getGasToken() {
        return getSafePreferences(preferences, GAS_TOKEN_KEY, "");
    }

    static void setGasToken(String token) {
        String globalToken = "";

        if (token != null) {
            globalToken = token;
        }

        writeToPreference(preferences, GAS_TOKEN_KEY, globalToken);
    }

    /**
     * Gets the preference for a given key to be used, fall back to default if null
     * @param preferences SharedPreferences object
     * @param key String key of stored value
     * @param defaultValue String to fall back to
     * @return String representing the preference
     */

    private static String getSafePreferences(SharedPreferences preferences, String key, String defaultValue) {
        return (preferences != null ? preferences.getString(key, defaultValue) : defaultValue);
    }

    private static int getSafePreferences(SharedPreferences preferences, String key, int defaultValue) {
        return (preferences != null ? preferences.getInt(key, defaultValue) : defaultValue);
    }

    private static boolean getSafePreferences(SharedPreferences preferences, String key, boolean defaultValue) {
        return (preferences != null ? preferences.getBoolean(key, defaultValue) : defaultValue);
    }

    /**
     * Writes a preference for a given key
     * @param preferences SharedPreferences object
     * @param key String key of stored value
     * @param value Value to store
     */

    private static void writeToPreference(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void writeToPreference(SharedPreferences preferences, String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static void writeToPreference(SharedPreferences preferences, String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Loads the stored Touch ID login values
     */

    // Login Values via Touch ID
    static void checkForTouchId() {
        encryptedUsername = getSafePreferences(touchIdKeychain, TOUCH_USERNAME, "");
        encryptedPassword = getSafePreferences(touchIdKeychain, TOUCH_PASSWORD, "");
        encryptedLoginType = getSafePreferences(touchIdKeychain, TOUCH_LOGINTYPE, "");
    }

    /**
     * If there is MCL data, those values are copied into preferences and removed from the MCL store
     * @param context Context that the app is running under
     */

    private static void checkForAsmclData(Context context) {
        SharedPreferences mclPreferences = context.getSharedPreferences("ASMCL", 0);
        if (mclPreferences.contains(LOGIN_GUID_KEY)) {
            SharedPreferences.Editor editor = preferences.edit();

            // Copy String, Integer and Boolean values
            for (Map.Entry<String, ?> entry : mclPreferences.getAll().entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                }
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                }
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            }

            editor.apply();

            SharedPreferences.Editor mclEditor = mclPreferences.edit();
            for (Map.Entry<String, ?> entry : mclPreferences.getAll().entrySet()) {
                mclEditor.remove(entry.getKey());
            }

            mclEditor.apply();
        }
    }

    static Date getFirstRunDate() {
        String firstRunDateString = getSafePreferences(preferences, FIRST_RUN_DATE_KEY, "NOT SET");
        Date parsedFirstRunDate;

        try {
            parsedFirstRunDate = AmpHelpers.longDateFormatter.parse(firstRunDateString);
        } catch (Exception e) {
            parsedFirstRunDate = null;
        }

        return parsedFirstRunDate;
    }

    static void setFirstRunDate(Context context) {
        String currentFirstRunDate = getSafePreferences(preferences, FIRST_RUN_DATE_KEY, null);

        if (currentFirstRunDate == null) { // If user has yet to open app for the first time

            checkForAsmclData(context); // Migrate data from the ASMCL preferences

            writeToPreference(preferences, FIRST_RUN_DATE_KEY, new Date().toString());
        }
    }

    static Date getLastRunDate() {
        String lastRunDateString = preferences.getString(LAST_RUN_DATE_KEY, null);
        Date parsedLastRunDate;

        try {
            parsedLastRunDate = AmpHelpers.longDateFormatter.parse(lastRunDateString);
        } catch (Exception e) {
            parsedLastRunDate = null;
        }

        return parsedLastRunDate;
    }

    static void setLastRunDate() {
        writeToPreference(preferences, LAST_RUN_DATE_KEY, new Date().toString());
    }

    // Expiration Data
    static Date getExpirationDate() {
        String expirationString = preferences.getString(EXPIRATION_DATE_KEY, null);
        Date parsedExpDate;

        if (expirationString == null) {
            return null;
        }

        try {
            parsedExpDate = AmpHelpers.longDateFormatter.parse(expirationString);
        } catch (Exception e) {
            parsedExpDate = null;
        }

        return parsedExpDate;
    }

    static void setExpirationDate(Date newExpirationDate) {
        writeToPreference(preferences, EXPIRATION_DATE_KEY, newExpirationDate.toString());
    }

    static Date getExpirationWarningDate() {
        String expirationWarningDateString = preferences.getString(EXPIRATION_WARNING_DATE_KEY, null);
        Date parsedExpirationWarningDate;

        if (expirationWarningDateString == null) {
            return null;
        }

        try {
            parsedExpirationWarningDate = AmpHelpers.longDateFormatter.parse(expirationWarningDateString);
        } catch (Exception e) {
            parsedExpirationWarningDate = null;
        }

        return parsedExpirationWarningDate;
    }

    static void setExpirationWarningDate(Date expirationWarningDate) {
        writeToPreference(preferences, EXPIRATION_WARNING_DATE_KEY, expirationWarningDate.toString());
    }

    static int getUsages() {
        return getSafePreferences(preferences, USAGES_KEY, 0);
    }

    static void setUsages(int usages) {
        writeToPreference(preferences, USAGES_KEY, usages);
    }

    static boolean getShowRatingsPrompt() {
        return (getAmpUsagesBeforeRatingsPrompt() > 0
                && getUsages() > 0
                && getUsages() > getAmpUsagesBeforeRatingsPrompt());
    }

    static boolean getCanReview() {
        return getUsages() != -2;
    }

    static String getUserProductKey() {
        String userProductKey = getSafePreferences(preferences, USER_PRODUCT_KEY, "");

        return (userProductKey == null || userProductKey.length() < 32 ? "" : userProductKey);
    }

    static void setUserProductKey(String userProductKey) {
        writeToPreference(preferences, USER_PRODUCT_KEY, userProductKey);
    }

    static void expireApp() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -36500); // Expire app 100 years ago
        setExpirationDate(cal.getTime());
    }

    // Auth Methods
    static boolean getUserAuthedWithLicenseKey() {
        return getSafePreferences(preferences, USER_AUTHED_WITH_LICENSE_KEY, false);
    }

    static void setUserAuthedWithLicenseKey() {
        writeToPreference(preferences, USER_AUTHED_WITH_LICENSE_KEY, true);
    }

    static boolean getVendorHasTestAuthed() {
        return getSafePreferences(preferences, VENDOR_HAS_TEST_AUTHED_KEY, false);
    }

    static void setVendorHasTestAuthed(boolean vendorHasTestAuthed) {
        writeToPreference(preferences, VENDOR_HAS_TEST_AUTHED_KEY, vendorHasTestAuthed);
    }

    // Vendor ID
    static String getVendorId() {
        return getSafePreferences(preferences, VENDOR_ID_KEY, "");
    }

    private static void setVendorId(String vendorId) {
        writeToPreference(preferences, VENDOR_ID_KEY, vendorId);
    }

    private static void setVendorId(Context context) {
        StringBuilder provisionalVendorId = new StringBuilder();

        provisionalVendorId.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        if (provisionalVendorId.toString().equals("null")) { // If vendor ID is null, set device ID instead
            String deviceId = AmpStorage.getDeviceId();

            if (!deviceId.isEmpty()) { // If device ID has been set
                setVendorId(deviceId);
            }
        } else { // If vendor ID exists, pad it to at least 16 characters
            if (provisionalVendorId.length() < 16) {
                int missingCharacters = 16 - provisionalVendorId.length();
                for (int i = 0; i < missingCharacters; i++) {
                    provisionalVendorId.append(0);
                }
            }

            setVendorId(provisionalVendorId.toString());
        }
    }
}
