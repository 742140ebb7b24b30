/*
 * Checks that links opened through the startup activity select the right location and end on the
 * right main-screen fragment. The @Before step sets the first-run flag, the user session and the
 * stored GDPR acceptance, and startup reads all three to decide where to go. In each test, open()
 * starts the startup activity with the link as a VIEW intent, lets three seconds of looper time
 * pass, and returns the intent startup launched next. The test then launches that intent and waits
 * for the expected fragment in the main content area, or inspects the intent directly.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ca.senecacollege.navigate.R;

/** Links with the app's URL scheme: the location they name, then their target on the main screen. */
public class DeepLinkTest extends AppTestCase {

    @Before
    public void signedInUser() throws Exception {
        // Startup goes straight on without first-run screens; the priming test sets this back to
        // true after setup.
        WhitelabelPrefsManager.getInstance().setFirstTimeUserExperience(false);
        // A session holding an access token is what marks the user as signed in here.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("token").build());
        // The acceptance is stored for an organization built from a JSON object holding only the
        // id "org1".
        WhitelabelPrefsManager.getInstance().saveGdprAcceptance(Organization.fromJson(new JSONObject().put("id", "org1")));
    }

    private static Intent open(String link) throws Exception {
        // The permission is granted before launch, so it is already held when the startup activity
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setClass makes the intent explicit for StartupActivity while keeping the VIEW action and
        // the link as data.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), StartupActivity.class));
        // No location fix comes: after three seconds the locations are searched without one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The returned intent has only been started, not launched; callers launch it or read its
        // component and data.
        return nextStartedActivity();
    }

    @Test
    public void linkToALocationsPageOpensThatPage() throws Exception {
        // The location part of the link is expected to select app2 and the page part to open the
        // page detail, which can arrive on a later looper turn, hence idleUntil.
        MainActivity main = launch(open("navigate://downtown-gallery/page/p21"));
        assertEquals("app2", MeridianApplication.getCurrentEditorKey().getId());
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PageDetailFragment);
    }

    @Test
    public void firstRunKeepsTheLinkThroughPriming() throws Exception {
        // Overrides the setup value, so startup routes through priming and the link must survive
        // it.
        WhitelabelPrefsManager.getInstance().setFirstTimeUserExperience(true);
        MobilePrimingActivity priming = launch(open("navigate://downtown-gallery/page/p21"));
        // Continue is tapped twice to step past priming before the main screen is started.
        priming.findViewById(R.id.continue_button).performClick();
        priming.findViewById(R.id.continue_button).performClick();
        // The same three-second wait as in open(), since no location arrives here either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = launch(nextStartedActivity());
        assertEquals("app2", MeridianApplication.getCurrentEditorKey().getId());
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PageDetailFragment);
    }

    @Test
    public void sharingLinkOpensItsLocationsProfileWithTheInvite() throws Exception {
        // The path carries the location key app3 and the invite id; the profile is asserted at
        // once, without waiting.
        MainActivity main = launch(open("navigate://meridian/sharing/locations/app3/inv1"));
        assertEquals("app3", MeridianApplication.getCurrentEditorKey().getId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ProfileFragment);
    }

    @Test
    public void eventLinkOpensTheEvent() throws Exception {
        MainActivity main = openMainScreen("app1");
        // Copies the intent that opened the main screen and replaces only its data, so the link
        // reaches the already chosen component.
        Intent link = new Intent(main.getIntent()).setData(Uri.parse("navigate://events/e1"));
        MainActivity linked = launch(link);
        assertTrue(linked.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof EventDetailFragment);
    }

    @Test
    public void linkWithAnotherSchemeIsIgnored() throws Exception {
        // An unknown scheme still leads to the locations list, and the link's data is not passed
        // on to it.
        Intent next = open("other://downtown-gallery/page/p21");
        assertEquals(StartupShowLocationsActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getData());
    }
}
