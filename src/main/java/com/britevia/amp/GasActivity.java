/*
 * Relays a request to the external storefront activity and passes its reply back to the caller,
 * saving the returned IDs along the way. onCreate turns the "requestCode" extra into outgoing
 * extras and starts the storefront with that same code. onActivityResult branches on the returned
 * code to copy token, login GUID and device ID into AmpStorage, then hands the result back and
 * finishes.
 */
package com.britevia.amp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class GasActivity extends Activity {

    /**
     * These extra names must match the ones the storefront activity reads and returns.
     */
    private static final String REQUEST_KEY = "request";
    private static final String LOGIN_ID_KEY = "guid";
    private static final String TOKEN_KEY = "token";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String TOUCH_KEY = "TouchId";
    private static final String TYPE_KEY = "type";
    private static final String HAS_TOUCHID_KEY = "hastouchid";

    /**
     * Each code is sent as the "type" extra and also used as the startActivityForResult code, so
     * onActivityResult can tell the replies apart.
     */
    public static final int AMP_INFO_KEY = 2934;
    public static final int TOUCH_ID_KEY = 3895;
    public static final int STORE_TOKEN_KEY = 4257;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AmpStorage setters call preferences.edit() directly, so the stores must be opened here
        // before any result is written.
        AmpStorage.init(this);
        // With no extra, the request is treated as AMP_INFO_KEY.
        int requestCode = getIntent().getIntExtra("requestCode", AMP_INFO_KEY);
        final Intent intent = new Intent("mil.nga.appstore.AMPActivity");

        switch (requestCode) {
            case AMP_INFO_KEY:
                intent.putExtra(TYPE_KEY, AMP_INFO_KEY);
                break;
            case TOUCH_ID_KEY:
                intent.putExtra(REQUEST_KEY, TOUCH_KEY);
                intent.putExtra(TYPE_KEY, TOUCH_ID_KEY);
                break;
            case STORE_TOKEN_KEY:
                // The caller's token is forwarded as given and may be null.
                intent.putExtra(TOKEN_KEY, getIntent().getStringExtra(TOKEN_KEY));
                intent.putExtra(TYPE_KEY, STORE_TOKEN_KEY);
                break;
            default:
                // Any other code leaves onCreate without launching the storefront.
                return;
        }
        // If no activity handles the action, the exception is only logged, and no result is set.
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.i("GasActivity Error", "Problem connecting to mobile storefront.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With null data no storage is touched, but the result code is still passed back.
        if (data != null) {
            switch (requestCode) {
                case AMP_INFO_KEY:
                    // Global Values
                    String deviceId = data.getStringExtra(DEVICE_ID_KEY);
                    String token = data.getStringExtra(TOKEN_KEY);
                    String guid = data.getStringExtra(LOGIN_ID_KEY);
                    boolean hasTouchId = data.getBooleanExtra(HAS_TOUCHID_KEY, false);

                    AmpStorage.setAmpHasTouch(hasTouchId);

                    // Storefront values are used only while no token is stored, so an existing
                    // login is kept. The Touch ID flag above is saved either way.
                    if (AmpStorage.getGasToken().isEmpty()) {
                        if (deviceId != null && !deviceId.isEmpty()) {
                            AmpStorage.setDeviceId(deviceId);
                        }
                        if (token != null && !token.isEmpty()) {
                            AmpStorage.setGasToken(token);
                        }
                        if (guid != null && !guid.isEmpty()) {
                            AmpStorage.setLoginGuid(guid);
                        }
                    }
                    break;
                // Unlike the info reply, a Touch ID reply overwrites the token and GUID whenever
                // they are non-empty.
                case TOUCH_ID_KEY:
                    String keychainToken = data.getStringExtra(TOKEN_KEY);
                    String keychainGuid = data.getStringExtra(LOGIN_ID_KEY);
                    if (keychainToken != null && !keychainToken.isEmpty()) {
                        AmpStorage.setGasToken(keychainToken);
                    }
                    if (keychainGuid != null && !keychainGuid.isEmpty()) {
                        AmpStorage.setLoginGuid(keychainGuid);
                    }
                    break;
            }
        }
        // The storefront's result code and intent go back to the original caller unchanged.
        setResult(resultCode, data);
        finish();
    }
}
