/*
 * Robolectric tests of the profile screen, using the sign-up and Settings-tab helpers from
 * SettingsTabTest. One test signs up, opens the profile from the first Settings row and waits for
 * the asynchronous load. It then edits two fields, saves, and checks that a newly launched profile
 * screen loads the edited values. The other stores a session whose token the stub server never
 * issued and expects an error toast on load and another on save.
 */
package com.elvavia.approved;

import static com.elvavia.approved.SettingsTabTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elvavia.approved.ui.MainActivity;
import com.elvavia.approved.ui.ProfileActivity;
import com.elvavia.approved.utils.TokenManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 19: the signed-in user's profile from the server, edited and saved. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Joins the text of each view in the order of ids, each followed by '|', so an empty field
     * shows as nothing between bars: an empty email gives "|" and an empty address gives "||".
     */
    private static String shown(Activity screen, int... ids) {
        StringBuilder all = new StringBuilder();
        for (int id : ids) {
            all.append(((TextView) screen.findViewById(id)).getText()).append('|');
        }
        return all.toString();
    }

    @Test
    public void profileShowsTheSignedInUserAndSavesTheEdits() throws Exception {
        server = AppHost.startServer();
        MainActivity main = settingsTab(signUp());
        row(main, 0).performClick();
        Activity profile = AppHost.next(main);
        // The email field is filled only when the load finishes, so the wait for it comes before
        // the other fields are checked.
        AppHost.waitUntil(() -> shown(profile, R.id.emailTxt).equals("ama@legon.com|"));
        assertEquals("Ama|Mensah|Legon Pharmacy||0240000000|",
                shown(profile, R.id.firstname, R.id.lastname, R.id.name, R.id.address, R.id.phone_number));

        ((TextView) profile.findViewById(R.id.lastname)).setText("Owusu");
        ((TextView) profile.findViewById(R.id.address)).setText("1 University Ave, Legon");
        profile.findViewById(R.id.saveButton).performClick();
        AppHost.waitUntil(() -> ShadowToast.showedToast("Profile updated successfully"));
        Activity reopened = AppHost.launch(new Intent(main, ProfileActivity.class));
        // The new screen loads again from the server, and its fields are read only once the email
        // is no longer empty.
        AppHost.waitUntil(() -> !shown(reopened, R.id.emailTxt).equals("|"));
        assertEquals("Ama|Owusu|Legon Pharmacy|1 University Ave, Legon|0240000000|",
                shown(reopened, R.id.firstname, R.id.lastname, R.id.name, R.id.address, R.id.phone_number));
    }

    @Test
    public void aTokenTheServerRefusesIsShownOnLoadAndSave() throws Exception {
        server = AppHost.startServer();
        // A session that the stub server will refuse; saveUserSession must still report success
        // for the test to go on.
        assertTrue(TokenManager.saveUserSession(app(), "token-never-issued-0123", "u1", "a@b.com", "A B", "", "", "", "", ""));
        Activity profile = AppHost.launch(new Intent(app(), ProfileActivity.class));
        // The first toast comes from the refused load and the second, awaited below, from the
        // refused save.
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() == 1);
        profile.findViewById(R.id.saveButton).performClick();
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Could not load the profile.", ShadowToast.getTextOfLatestToast());
        // The failed load leaves the email empty.
        assertEquals("|", shown(profile, R.id.emailTxt));
    }
}
