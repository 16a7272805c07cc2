/*
 * Drives AmpActivity's login, OAuth, license-key and error screens under Robolectric against a
 * local HTTP server from AmpStandInServer. The class hooks start that server and point AmpApi's
 * base URL setting at it. Because AmpApi works on its own thread and completes through the main
 * looper, tests that wait for a server reply call await(), which keeps idling that looper.
 * AmpActivity's static fields, AmpStorage and AmpOptionsFragment.loginType are shared between
 * tests, so start() and resetStorage() set them before each activity is built.
 */
package com.britevia.amp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ampserver.AmpStandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmpActivityTest {
    /**
     * Static so that AmpReviewActivityTest can call the same start and stop hooks and share this
     * server.
     */
    static HttpServer server;
    private ActivityController<AmpActivity> controller;
    private AmpActivity a;

    /** Starts the stand-in AMP server and points the AMP base URL setting at it. */
    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = AmpStandInServer.start(0);
        System.setProperty(AmpApi.BASE_URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIn() {
        // Clearing the property makes AmpApi fall back to the environment URL for any class that
        // runs later.
        server.stop(0);
        System.clearProperty(AmpApi.BASE_URL_SETTING);
    }

    /** Runs the main looper until the condition holds, while the AMP calls run on their thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle-then-sleep, about 5 s of sleeping. Each idle runs the
        // completions that worker threads have posted to the main looper, and the sleep gives
        // those threads time to finish.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String title(AlertDialog dialog) {
        // A null dialog gives "", so callers can ask for a title before any alert has been shown.
        return dialog == null ? "" : shadowOf(dialog).getTitle().toString();
    }

    static String awaitNewAlert(AlertDialog previous) throws InterruptedException {
        // The comparison is by identity, so this waits until a different alert becomes the latest.
        // With a null previous, it waits for the first alert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return title(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The statics and the environment are set before setup(), which creates, starts and resumes
     * the activity, so its first screen sees them. The idle then runs anything queued during
     * creation.
     */
    private void start(int environment) {
        AmpActivity.fragment = AmpActivity.FRAGMENT_OPTION;
        AmpActivity.ampActivityCode = AmpActivity.AMPACTIVITY_LOGIN;
        AmpStorage.setAmpEnvironment(environment);
        controller = Robolectric.buildActivity(AmpActivity.class).setup();
        a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The idle runs posted work, such as fragment changes and dialogs, before the caller checks
     * the result.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No idle follows, and the license test reads the reformatted key straight after typing, so
     * that reformatting happens at once.
     */
    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Before
    public void resetStorage() {
        // Touch and login-type state persist across tests, and the touch test turns touch on, so
        // each test starts from environment 0, no touch and username login.
        AmpStorage.setAmpEnvironment(0);
        AmpStorage.setAmpHasTouch(false);
        AmpOptionsFragment.loginType = AmpOptionsFragment.LOGIN_WITH_USERNAME;
    }

    @Test
    public void testingEnvironmentLogin() {
        // The vendor app, with its icon and a label that is styled text
        String vendor = RuntimeEnvironment.getApplication().getPackageName();
        // The package manager's shadow gives the app an icon and a styled label, so the screen is
        // checked to show the label's plain text, "Sun".
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setApplicationIcon(vendor, new ColorDrawable(Color.BLUE));
        packages.getInternalMutablePackageInfo(vendor).applicationInfo.nonLocalizedLabel = new SpannedString("Sun");
        start(0);
        assertEquals("Sun", ((TextView) a.findViewById(R.id.vendor_app_name)).getText().toString());
        // A rotation keeps the one restored screen
        controller.recreate();
        a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // A single fragment after recreate shows that the restored options screen was not added a
        // second time.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        a.onBackPressed();
        assertEquals("Can't go back.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("TESTING", ((TextView) a.findViewById(R.id.amp_environment_label)).getText().toString());
        click(R.id.option_login_button);
        Spinner types = a.findViewById(R.id.login_type_drop_down);
        // Two login types are checked right after the click, with no await, in environment 0.
        assertEquals(2, types.getCount());
        // The second type keeps the activity open, while the first type finishes it with result
        // 200 and sets the test-auth flag even though both fields are empty.
        types.setSelection(1);
        click(R.id.login_button);
        assertFalse(a.isFinishing());
        types.setSelection(0);
        click(R.id.login_button);
        assertTrue(a.isFinishing());
        assertEquals(200, shadowOf(a).getResultCode());
        assertTrue(AmpStorage.getVendorHasTestAuthed());
    }

    @Test
    public void touchLoginSucceedsAndALaterSignInOffersTouchAgain() {
        AmpStorage.setAmpHasTouch(true);
        start(0);
        // Touch first: the options screen asks the app store for touch at once
        ShadowActivity.IntentForResult touch = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GasActivity.class.getName(), touch.intent.getComponent().getClassName());
        // An OK result from GasActivity is enough to finish the AMP activity.
        shadowOf(a).receiveResult(touch.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        // Kept so the second start can be shown to raise no new alert while the touch button is
        // visible.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.touch_id_button).getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverLoginRefusedShowsAuthenticationError() throws Exception {
        // Environment 3 selects the production site, but the base URL setting still sends AmpApi
        // calls to the local server.
        start(3);
        click(R.id.option_login_button);
        Spinner types = a.findViewById(R.id.login_type_drop_down);
        // The stand-in refuses the auth types too, so the app offers its defaults
        await(() -> types.getCount() == 3);
        // Empty fields only raise a toast, and no request is sent.
        click(R.id.login_button);
        assertEquals("You must include a username and password to login.", ShadowToast.getTextOfLatestToast());
        type(R.id.username_field, "user");
        type(R.id.password_field, "secret");
        // The current alert is noted so awaitNewAlert waits for the one raised by the refused auth
        // reply.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.login_button);
        assertEquals("Authentication Error", awaitNewAlert(before));
        assertFalse(a.isFinishing());
    }

    @Test
    public void oauthCallbackStoresTheTokenOrShowsTheMessage() {
        start(3);
        click(R.id.option_oauth_button);
        WebView web = a.findViewById(R.id.webview);
        // The web view opens the environment's own page (production here)
        String site = "https://apps.nga.mil";
        // The web view opens the environment's own site, not the base URL setting, with the
        // callback marker passed as redirect_url.
        assertEquals(site + "/ExternalLoginMobile?redirect_url=callback.portal.example", shadowOf(web).getLastLoadedUrl());
        // Calling shouldOverrideUrlLoading directly feeds a callback URL. success=False shows the
        // query's message, with %20 decoded to a space, in a plain dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "/callback.portal.example?success=False&message=Try%20later");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Try later", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.isFinishing());
        // A success without a token: Dismiss brings back the options
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "/callback.portal.example?success=True");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OAuth Error", title(error));
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.option_oauth_button);
        web = a.findViewById(R.id.webview);
        // With gastoken=t, the token is stored and the activity finishes with 200.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "/callback.portal.example?success=True&gastoken=t");
        assertEquals("t", AmpStorage.getGasToken());
        assertTrue(a.isFinishing());
        assertEquals(200, shadowOf(a).getResultCode());
    }

    @Test
    public void licenseKeyChecksAndRefusedSubmit() throws Exception {
        start(3);
        click(R.id.option_license_button);
        // An empty form fails on the name and email check before the key is looked at.
        click(R.id.submit_button);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please ensure you have entered your First Name, Last Name, and Email Address.", shadowOf(alert).getMessage().toString());
        type(R.id.first_name_field, "Ada");
        type(R.id.last_name_field, "King");
        type(R.id.email_field, "ada@example.org");
        // A four-character key fails the key check, while sixteen characters are grouped by four
        // with dashes: "ABCDEFGHJKLMNPQR" becomes "ABCD-EFGH-JKLM-NPQR".
        type(R.id.license_key_field, "ABCD");
        click(R.id.submit_button);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please ensure you have typed the license key correctly.", shadowOf(alert).getMessage().toString());
        type(R.id.license_key_field, "ABCDEFGHJKLMNPQR");
        assertEquals("ABCD-EFGH-JKLM-NPQR", ((EditText) a.findViewById(R.id.license_key_field)).getText().toString());
        click(R.id.submit_button);
        assertEquals("Authentication Error", awaitNewAlert(alert));
        alert = ShadowAlertDialog.getLatestAlertDialog();
        // The terms request also fails against the local server, so the terms alert carries the
        // problem message instead of terms.
        click(R.id.terms_button);
        assertEquals("Terms & Conditions", awaitNewAlert(alert));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("There was a problem getting the terms"));
    }

    @Test
    public void errorScreenShowsStoredTitleAndMessage() {
        // The error screen is chosen through the static code and reads its title and message from
        // AmpStorage.
        AmpActivity.ampActivityCode = AmpActivity.AMPACTIVITY_ERROR;
        AmpStorage.setErrorTitle("App expired");
        AmpStorage.setErrorMessage("Please renew.");
        a = Robolectric.buildActivity(AmpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App expired", ((TextView) a.findViewById(R.id.error_title_label)).getText().toString());
        assertEquals("Please renew.", ((TextView) a.findViewById(R.id.error_message_label)).getText().toString());
        // Put back because the code is static and later builds that skip start() would otherwise
        // open the error screen.
        AmpActivity.ampActivityCode = AmpActivity.AMPACTIVITY_LOGIN;
    }
}
