/*
 * Tests GasActivity under Robolectric, which picks a request from its "requestCode" extra, starts
 * another app's activity with it, and handles the answer. The token, login id, device id and touch
 * flag from an answer are stored in AmpStorage, and the activity then finishes with the answer's
 * result code.
 */
package com.britevia.amp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GasActivityTest {
    /**
     * setup() runs the whole start-up, after which the outgoing request can be read as the next
     * started activity.
     */
    private GasActivity start(int requestCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GasActivity.class).putExtra("requestCode", requestCode);
        return Robolectric.buildActivity(GasActivity.class, intent).setup().get();
    }

    @Test
    public void ampInfoFromTheAppStoreIsStored() {
        GasActivity a = start(GasActivity.AMP_INFO_KEY);
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals("mil.nga.appstore.AMPActivity", request.getAction());
        // The info request is sent by action, with the request code repeated in the "type" extra.
        assertEquals(GasActivity.AMP_INFO_KEY, request.getIntExtra("type", 0));
        // The answer's token, guid, deviceId and hastouchid extras map to AmpStorage's token,
        // login id, device id and touch flag.
        Intent answer = new Intent().putExtra("token", "tok").putExtra("guid", "gid")
                .putExtra("deviceId", "device-1").putExtra("hastouchid", true);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, answer);
        assertEquals("tok", AmpStorage.getGasToken());
        assertEquals("gid", AmpStorage.getLoginId());
        assertEquals("device-1", AmpStorage.getDeviceId());
        assertTrue(AmpStorage.getAmpHasTouch());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void touchIdAndTokenStorageRequests() {
        GasActivity touch = start(GasActivity.TOUCH_ID_KEY);
        Intent request = shadowOf(touch).getNextStartedActivity();
        // The touch request names itself in the "request" extra, and its answer's token and guid
        // are stored like the info answer's.
        assertEquals("TouchId", request.getStringExtra("request"));
        shadowOf(touch).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("token", "kt").putExtra("guid", "kg"));
        assertEquals("kt", AmpStorage.getGasToken());
        assertEquals("kg", AmpStorage.getLoginId());

        Intent store = new Intent(RuntimeEnvironment.getApplication(), GasActivity.class)
                .putExtra("requestCode", GasActivity.STORE_TOKEN_KEY).putExtra("token", "new");
        GasActivity storing = Robolectric.buildActivity(GasActivity.class, store).setup().get();
        request = shadowOf(storing).getNextStartedActivity();
        assertEquals("new", request.getStringExtra("token"));
        // A cancelled answer is passed back as the result code, and the activity still finishes.
        shadowOf(storing).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(storing).getResultCode());
        assertTrue(storing.isFinishing());
    }
}
