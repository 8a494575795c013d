/*
 * Exercises, under Robolectric, the dialogs that starting the list screen or the timed screen
 * brings up for app versions. On the first start of a version, a what's-new dialog appears; its OK
 * button stores the version under new_features. Later starts read the store page's version into
 * new_version_on_google_play and offer a download when it is newer. The settings carry state from
 * one launch to the next within a test, so the order of the launches is part of what each test
 * checks. The store is either a local page started by startStore or a port with nothing listening.
 */
package com.lanvinix.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.lanvinix.AppTestBase;
import com.lanvinix.activities.ActivityScheduleList;
import com.lanvinix.activities.AutoInternetActivity;
import com.lanvinix.toggleIt.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

public class VersionCheckTest extends AppTestBase {

    private static <T extends Activity> T launch(Class<T> screen) {
        // setup() runs the activity through create, start and resume. The idle() that follows lets
        // work the start left queued finish before the caller inspects dialogs or settings.
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    private static Dialog showing() {
        // getShownDialogs also keeps dialogs that were later dismissed, so only one still showing
        // counts. The first such dialog in list order is returned, or null when none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void theFirstStartOfAVersionShowsWhatIsNewThenTheNextStartChecksTheStore() {
        launch(ActivityScheduleList.class);
        Dialog newFeatures = showing();
        // With new_features empty, the first start shows the what's-new dialog rather than any
        // store offer.
        assertNotNull(newFeatures.findViewById(R.id.newFeaturesTV));
        newFeatures.findViewById(R.id.okNewFeaturesBtn).performClick();
        assertFalse(newFeatures.isShowing());
        assertEquals("1.0", settings().getString("new_features", ""));
        // Still null after OK, so the first start of a version does not read the store at all.
        assertNull(settings().getString("new_version_on_google_play", null));

        launch(ActivityScheduleList.class);
        assertNull(showing());
        // The second start shows nothing yet stores "1.0", the same version that OK recorded
        // above, so no download is offered.
        assertEquals("1.0", settings().getString("new_version_on_google_play", null));
    }

    @Test
    public void theTimedScreenShowsWhatIsNewOnceToo() {
        launch(AutoInternetActivity.class);
        Dialog newFeatures = showing();
        newFeatures.findViewById(R.id.okNewFeaturesBtn).performClick();
        assertFalse(newFeatures.isShowing());
        launch(AutoInternetActivity.class);
        assertNull(showing());
        assertEquals("1.0", settings().getString("new_version_on_google_play", null));
    }

    @Test
    public void aNewerVersionInTheStoreIsOffered() throws Exception {
        startStore("1.1");
        // Marking "1.0" as already seen skips the what's-new dialog, so this launch goes straight
        // to the store check.
        settings().edit().putString("new_features", "1.0").commit();
        String page = settings().getString("store_page_url", null);
        launch(ActivityScheduleList.class);
        Dialog offer = showing();
        offer.findViewById(R.id.yesVersionBtn).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());
        assertFalse(offer.isShowing());
        assertEquals("Version/SuggestionToDownload/YesBtn", lastEvent());
        assertEquals("1.1", settings().getString("new_version_on_google_play", null));

        // The stored "1.1" is still newer than "1.0", so the offer appears again on the next
        // start.
        launch(ActivityScheduleList.class);
        offer = showing();
        offer.findViewById(R.id.noVersionBtn).performClick();
        assertFalse(offer.isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("Version/SuggestionToDownload/NoBtn", lastEvent());
    }

    @Test
    public void anUnreachableStoreOffersNothing() throws Exception {
        int closedPort;
        // Port 0 makes the system pick a free port. Try-with-resources closes the socket again,
        // leaving that port with nothing listening when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        settings().edit().putString("new_features", "1.0")
                .putString("new_version_on_google_play", "0.9")
                .putString("store_page_url", "http://localhost:" + closedPort + "/store").commit();
        launch(ActivityScheduleList.class);
        assertNull(showing());
        // A failed fetch leaves the earlier "0.9" in place and offers nothing.
        assertEquals("0.9", settings().getString("new_version_on_google_play", null));
    }
}
