/*
 * Drives the app under Robolectric against a local stub server. A test may first write a catalogue
 * file and point a system property at it, then start the server, sign a new pharmacy up through
 * the launcher and form, and work the Settings tab's rows by position: 0 opens Profile, 1 opens
 * settings, 2 syncs, 3 switches offline/online mode, 4 logs out. Dialogs are found by the text
 * they show. Room is polled until the catalogue's expected keys appear. The helpers are static and
 * package-visible so other tests can reuse them.
 */
package com.elvavia.approved;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.elvavia.approved.database.AppDatabase;
import com.elvavia.approved.ui.*;
import com.elvavia.approved.utils.TokenManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.*;

import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 18: MainActivity's Settings tab after a sign-up from the launcher. Its helpers serve the Profile and label settings tests. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * Each test assigns it from AppHost.startServer, and stop stops it after every test.
     */
    private StubServer server;

    /**
     * Runs after every test, so no catalogue path or server is carried into the next one.
     */
    @After
    public void stop() {
        // Without this, a later test would start its server with this test's temporary catalogue
        // file.
        System.clearProperty("approved.stub.data");
        server.stop();
    }

    /**
     * Every helper reads views, preferences, the database and the token through this one
     * application.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The preferences file is named by the app_name string resource; the tests read the "mode"
        // key from it.
        return app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** The launcher, then a new pharmacy signed up through the app's form; returns the form, submitted. */
    static Activity signUp() {
        // Granted before, so HomeFragment's permission check opens no screen of its own.
        shadowOf((Application) app()).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, BLUETOOTH_SCAN,
                BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, BLUETOOTH_PRIVILEGED);
        // Starts the package's launch intent and takes the activity it opens, which signUpLink is
        // then clicked on.
        Activity login = AppHost.next(AppHost.launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())));
        login.findViewById(R.id.signUpLink).performClick();
        Activity form = AppHost.next(login);
        // Each id is filled with the value at the same index; the password and its confirmation
        // are the same so the form accepts them.
        int[] ids = {R.id.fullNameInput, R.id.emailInput, R.id.passwordInput, R.id.passwordConfirmationInput, R.id.phoneInput, R.id.pharmacyNameInput};
        String[] values = {"Ama Mensah", "ama@legon.com", "secret123", "secret123", "0240000000", "Legon Pharmacy"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        // The click only submits the form; any screen it opens afterwards is taken by settingsTab
        // or waited for by the caller.
        form.findViewById(R.id.submitButton).performClick();
        return form;
    }

    /** The main screen the form opens hands over to the catalogue download, which opens a new one: its Settings tab. */
    static MainActivity settingsTab(Activity form) {
        // The three hops follow the chain described above: form to main screen, main screen to
        // catalogue download, download to the new main screen.
        MainActivity main = (MainActivity) AppHost.next(AppHost.next(AppHost.next(form)));
        tab(main, R.id.setting);
        return main;
    }

    /**
     * Selects a bottom-navigation item and then runs the main looper. Without that, the tab's list
     * would not yet be shown when rows are looked up.
     */
    static void tab(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(Activity main, int position) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The RecyclerView may not have bound the row yet, so this waits until a holder exists at
        // that position before using it.
        AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The dialog hands a press to its listener through the main looper. */
    static void press(AlertDialog dialog, int button) {
        // Clicking the button only posts the listener call; the idle below runs it before the test
        // goes on.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing alert dialog whose texts (title, message, views, buttons) contain text. */
    static AlertDialog dialog(String text) {
        // Dialogs often open after background work, so this waits for a match first. find then
        // runs once more to return it.
        AppHost.waitUntil(() -> find(text) != null);
        return find(text);
    }

    private static AlertDialog find(String text) {
        // Only showing AlertDialogs count, and the first match in the order they were shown wins.
        // The search covers the whole decor view, so a button label such as Cancel matches as well
        // as the message.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && texts(d.getWindow().getDecorView()).contains(text)).findFirst().orElse(null);
    }

    static String texts(View view) {
        // Each TextView adds its text and a newline, and its children follow depth first, so
        // buttons count as text too. For example, a layout holding a title "Sync Complete" and a
        // button "OK" gives "Sync Complete\nOK\n".
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Serves the seed catalogue copied under new ids; returns the keys the app gives them in Room, in order. */
    private static List<Integer> catalogue(int copies) throws Exception {
        // The path is relative to the working directory of the test run.
        JsonArray seed = JsonParser.parseString(Files.readString(Path.of("stubs/stubserver/drugs.json"))).getAsJsonArray();
        JsonArray drugs = new JsonArray();
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < copies; i++) {
            for (JsonElement drug : seed) {
                JsonObject copy = drug.getAsJsonObject().deepCopy();
                // The copy's index is appended to the id so each copy is a distinct drug: seed id
                // "d7" in copy 3 becomes "d73".
                copy.addProperty("_id", copy.get("_id").getAsString() + i);
                // Keys are the String hashCode of each new id, listed copy by copy in seed order.
                // The tests treat the first 500 as the first page.
                keys.add(copy.get("_id").getAsString().hashCode());
                drugs.add(copy);
            }
        }
        Path file = Files.createTempFile("drugs", ".json");
        Files.writeString(file, drugs.toString());
        // Set before AppHost.startServer in every test that calls this, so the server starts with
        // this catalogue.
        System.setProperty("approved.stub.data", file.toString());
        return keys;
    }

    private static Set<Integer> roomKeys() {
        // Opens the "drugdatabase" database afresh on each call and closes it below. waitUntil
        // polls this many times, and main-thread queries are allowed because the test thread runs
        // them.
        AppDatabase db = Room.databaseBuilder(app(), AppDatabase.class, "drugdatabase").allowMainThreadQueries().build();
        Set<Integer> keys = db.offlineDrugDao().findAll().stream().map(d -> d.getId()).collect(Collectors.toSet());
        db.close();
        return keys;
    }

    private static String title(Activity main) {
        // Row 3 is the mode row; its label names the mode it currently shows.
        return ((TextView) row(main, 3).findViewById(R.id.setting_item)).getText().toString();
    }

    @Test
    public void rowsOpenScreensSyncEveryPageSwitchModeAndLogOut() throws Exception {
        // The Sync Complete count of 532 requires the seed file to hold 38 drugs, since 14 copies
        // are made.
        List<Integer> keys = catalogue(14); // 532 drugs: pages of 500 and 32
        server = AppHost.startServer();
        MainActivity main = settingsTab(signUp());
        row(main, 0).performClick();
        // getNextStartedActivity consumes the intent, so the next assertion sees only the intent
        // from the settings row.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(main, 1).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(main, 2).performClick();
        // Taken right after the click, while the sync runs; it must be closed by the time the
        // completion dialog shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.progressBar));
        String done = texts(dialog("Sync Complete").getWindow().getDecorView());
        assertTrue(done, done.contains("532 drugs downloaded"));
        assertFalse(progress.isShowing());
        // The completion dialog can come before every row is in Room, so the keys are polled.
        AppHost.waitUntil(() -> roomKeys().containsAll(keys));

        ((CheckBox) row(main, 3).findViewById(R.id.checkbox_item)).performClick();
        // Ticking the box only asks for confirmation; the mode changes on the positive button.
        press(dialog("Switch to Offline Mode"), BUTTON_POSITIVE);
        dialog("Offline Mode Activated");
        assertEquals("offline", prefs().getString("mode", null));
        tab(main, R.id.home);
        tab(main, R.id.setting); // the list made anew names the mode
        assertEquals("Offline/Online mode (Currently Offline)", title(main));
        CheckBox mode = row(main, 3).findViewById(R.id.checkbox_item);
        mode.performClick();
        press(dialog("Switch to Online Mode"), BUTTON_POSITIVE);
        dialog("Online Mode Activated");
        assertEquals("Offline/Online mode (Currently Online)", title(main));
        // After switching back online, the box on the rebuilt row is left unticked.
        assertFalse(mode.isChecked());

        row(main, 4).performClick();
        press(dialog("Are you sure you want to logout?"), BUTTON_POSITIVE);
        // An empty string is what getToken answers once no session is stored.
        assertEquals("", TokenManager.getToken(app()));
        // Logging out opens the login screen from the main screen.
        assertEquals(LoginActivity.class, AppHost.next(main).getClass());
    }

    @Test
    public void theSyncGoesOnWhenTheUserLeavesTheSettingsTab() throws Exception {
        List<Integer> keys = catalogue(14);
        server = AppHost.startServer();
        MainActivity main = settingsTab(signUp());
        row(main, 2).performClick();
        // Leaving the tab straight after starting the sync must not stop it: its completion dialog
        // and its Room rows still arrive.
        tab(main, R.id.home);
        String done = texts(dialog("Sync Complete").getWindow().getDecorView());
        assertTrue(done, done.contains("532 drugs downloaded"));
        AppHost.waitUntil(() -> roomKeys().containsAll(keys));
    }

    @Test
    public void aPageLostOnTheWayOffersRetryContinueAndCancel() throws Exception {
        List<Integer> keys = catalogue(14);
        server = AppHost.startServer();
        MainActivity main = settingsTab(signUp());
        row(main, 2).performClick();
        // The progress dialog's status line is read to learn when page 1 is being saved.
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.statusText);
        // Page 1 arrives and is saved while the clock stands; page 2 is asked for after the server is gone.
        for (long end = System.currentTimeMillis() + 15000; !status.getText().toString().startsWith("Saving"); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        AlertDialog failed = dialog("Failed to download page 2.");
        // The failure dialog offers Retry on the positive button, Continue on the negative one and
        // Cancel on the neutral one.
        assertEquals("Cancel", failed.getButton(BUTTON_NEUTRAL).getText().toString());
        press(failed, BUTTON_POSITIVE); // Retry Page: fails again
        press(dialog("Failed to download page 2."), BUTTON_NEGATIVE); // Continue
        String partial = texts(dialog("Partial sync completed!").getWindow().getDecorView());
        // Only the 500 drugs of page 1 are counted when the sync continues past the lost page.
        assertTrue(partial, partial.contains("500 drugs downloaded"));
        AppHost.waitUntil(() -> roomKeys().containsAll(keys.subList(0, 500)));
        // None of the 32 keys of the lost second page may reach Room.
        assertTrue(Collections.disjoint(roomKeys(), keys.subList(500, 532)));
    }

    @Test
    public void offlineWithAnEmptyRoomOffersTheSyncInstead() throws Exception {
        server = AppHost.startServer();
        Activity form = signUp();
        // Waits until the form has opened its next screen, meaning sign-in succeeded, before the
        // server goes away.
        AppHost.waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        server.stop(); // signed in, but the catalogue never arrives
        MainActivity main = settingsTab(form);
        CheckBox mode = row(main, 3).findViewById(R.id.checkbox_item);
        mode.performClick();
        press(dialog("Switch to Offline Mode"), BUTTON_POSITIVE);
        press(dialog("You don't have any offline data"), BUTTON_POSITIVE);
        // Declining offline mode for lack of data leaves the box unticked and never writes the
        // mode key.
        assertFalse(mode.isChecked());
        assertFalse(prefs().contains("mode"));
        dialog("Failed to get drug information from server."); // the sync it offered ran
    }
}
