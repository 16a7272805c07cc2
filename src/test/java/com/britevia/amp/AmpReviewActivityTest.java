/*
 * Tests AmpReviewActivity's prompt and form under Robolectric, reusing AmpActivityTest's server
 * hooks so AmpApi posts to the same local server. The usage count in AmpStorage is set to 5 before
 * each test. The tests show how each answer rewrites that count and that a count of -2 or no
 * network closes the activity at once. Replies arrive through the main looper, so the submit test
 * waits with awaitNewAlert.
 */
package com.britevia.amp;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import ampserver.AmpStandInServer;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.britevia.amp.AmpActivityTest.awaitNewAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmpReviewActivityTest {
    private ActivityController<AmpReviewActivity> controller;
    private AmpReviewActivity a;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The server handle lives in AmpActivityTest's static field, so both classes start and
        // stop the same server.
        AmpActivityTest.startStandIn();
    }

    @AfterClass
    public static void stopStandIn() {
        AmpActivityTest.stopStandIn();
    }

    @Before
    public void setUp() {
        // Storage is initialised with the application before the count is set, in every test.
        AmpStorage.init(RuntimeEnvironment.getApplication());
        AmpStorage.setUsages(5);
    }

    private void start() {
        controller = Robolectric.buildActivity(AmpReviewActivity.class).setup();
        a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * No sets the count to 0, and Never sets it to -2. The third start finishes at once, so -2
     * keeps the prompt from coming back.
     */
    @Test
    public void noResetsUsagesAndNeverStopsTheReviews() {
        start();
        click(R.id.review_add_review_no);
        assertEquals(0, AmpStorage.getUsages());
        assertTrue(a.isFinishing());
        start();
        click(R.id.review_add_review_never);
        assertEquals(-2, AmpStorage.getUsages());
        assertTrue(a.isFinishing());
        start();
        assertTrue(a.isFinishing());
    }

    @Test
    public void yesOpensTheFormWhoseSubmitSavesTheReview() throws Exception {
        start();
        click(R.id.review_add_review_yes);
        // A rotation keeps the form alone
        controller.recreate();
        a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        // Validation checks the rating first and then the title, while the body may stay empty.
        click(R.id.review_dialog_submit);
        assertEquals("You must select at least one star for your review.", latestMessage());
        ((RatingBar) a.findViewById(R.id.review_dialog_ratingbar)).setRating(4);
        click(R.id.review_dialog_submit);
        assertEquals("You must at least include a title for your review.", latestMessage());
        ((EditText) a.findViewById(R.id.review_dialog_title_edittext)).setText("Handy");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.review_dialog_submit);
        assertEquals("Success", awaitNewAlert(before));
        assertEquals("Your review was submitted successfully", latestMessage());
        // A successful submit sets the count to -1. The server keeps each parsed request body in
        // REVIEWS, and the newest one shows the rating sent as the number 4.
        assertEquals(-1, AmpStorage.getUsages());
        JsonObject saved = AmpStandInServer.REVIEWS.get(AmpStandInServer.REVIEWS.size() - 1);
        assertEquals(4, saved.get("Rating").getAsInt());
        assertEquals("Handy", saved.get("Title").getAsString());
    }

    @Test
    public void withoutNetworkItClosesAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity closes before asking and leaves the count at 5.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertTrue(a.isFinishing());
        assertEquals(5, AmpStorage.getUsages());
    }
}
