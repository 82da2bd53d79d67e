/*
 * Drives the app through its own screens against a stub server that is started before each test
 * and stopped after it. An account is made with the sign-up repository; the app is then opened
 * from its launcher intent, the log-in form is filled, and each following screen is reached
 * through next(), which takes the intent the app started and launches it as the system would.
 * Every controller launched is kept, so finished activities can be destroyed later, either one
 * screen change on or at once. Helpers read views, dialogs, shared preferences and the app's Room
 * database so the tests can check list counts, download progress, cancel and refusal, offline
 * search, the patient panel, label templates, syncing and cache calls.
 */
package com.elvavia.approved;

import static com.elvavia.approved.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.elvavia.approved.database.AppDatabase;
import com.elvavia.approved.fragments.HomeFragment;
import com.elvavia.approved.fragments.SettingsFragment;
import com.elvavia.approved.models.Label;
import com.elvavia.approved.models.OfflineDrug;
import com.elvavia.approved.models.PharmacySignupRequest;
import com.elvavia.approved.repositories.LoginRepository;
import com.elvavia.approved.repositories.PharmacySignupRepository;
import com.elvavia.approved.response.LoginResponse;
import com.elvavia.approved.ui.DownloadProgressActivity;
import com.elvavia.approved.ui.LoginActivity;
import com.elvavia.approved.ui.MainActivity;
import com.elvavia.approved.ui.SplashActivity;
import com.elvavia.approved.utils.TokenManager;
import com.elvavia.approved.viewmodels.DrugViewModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** MainActivity and HomeFragment after a sign-in against the stub server: jobs 8 to 12 and 21. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Used both for the sign-up and for the log-in form, so the log-in matches the account just
     * made.
     */
    static final String EMAIL = "ama@pharm.gh", PASSWORD = "secret12";
    /**
     * Row and Room counts after a first download are compared against this; serveTwoPages cycles
     * through the same entries with i % CATALOGUE.
     */
    static final int CATALOGUE = 38; // drugs in stubs/stubserver/drugs.json

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * controllers holds every activity this test launched, in order; ending holds those found
     * finishing at the last screen change, which next() destroys at the following one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>(), ending = new ArrayList<>();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        // Needs an explicit component in the intent; setup() runs create, start and resume, and
        // the controller is kept so next() and endFinished() can later destroy the activity.
        controllers.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        return controllers.get(controllers.size() - 1).get();
    }

    /**
     * Starts what the app asked for next, as the system does: Dexter's permission screen (the app
     * ignores its answer) is passed over, and a finished activity is destroyed at the change of
     * screen after the one it asked for.
     */
    private Activity next() throws Exception {
        // A one-slot array, so the lambda below can store the intent it finds.
        Intent[] found = {null};
        waitUntil(() -> {
            Intent i;
            // Drains the application's queue of started intents until one outside the com.karumi
            // package turns up; such an intent is dropped by setting the slot back to null, which
            // keeps the loop going, and any later intents stay queued for the next call.
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                found[0] = i.getComponent().getClassName().startsWith("com.karumi") ? null : i;
            }
            return found[0] != null;
        });
        // Example: Splash finishes and starts Login; at that change Splash only goes into ending,
        // and it is destroyed here when Login leads on to Main.
        ending.forEach(c -> c.pause().stop().destroy());
        ending.clear();
        // Collected after the clear, so these survive the launch below and are destroyed on the
        // next call.
        controllers.stream().filter(c -> c.get().isFinishing() && !c.get().isDestroyed()).forEach(ending::add);
        return launch(found[0]);
    }

    /**
     * Destroys every finishing activity at once, with no delay of one screen, so a replacement can
     * be launched with only one copy alive.
     */
    private void endFinished() {
        controllers.stream().filter(c -> c.get().isFinishing() && !c.get().isDestroyed()).forEach(c -> c.pause().stop().destroy());
        ending.clear();
    }

    /** Makes an account with the app's pharmacy sign-up call and opens the app from the launcher. */
    private MainActivity signIn() throws Exception {
        // Set as soon as sign-up publishes anything; whether it succeeded is not checked here.
        boolean[] made = {false};
        new PharmacySignupRepository().pharmacySignup(new PharmacySignupRequest(
                "Ama Mensah", EMAIL, "0240000000", PASSWORD, "Mensah Pharmacy")).observeForever(r -> made[0] = true);
        waitUntil(() -> made[0]);
        // The launcher opens Splash, and next() follows it to LoginActivity.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return login((LoginActivity) next());
    }

    private MainActivity login(LoginActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.emailInput)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(PASSWORD);
        // The click starts the log-in call; next() waits for the MainActivity intent it leads to.
        login.findViewById(R.id.loginButton).performClick();
        return (MainActivity) next();
    }

    private void offline() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The screen is closed and opened again. */
    private MainActivity restart(MainActivity main) throws Exception {
        // The old screen is destroyed before the new one is created, so only one MainActivity is
        // alive afterwards.
        main.finish();
        endFinished();
        return (MainActivity) launch(new Intent(app, MainActivity.class));
    }

    /** The value a call publishes: the server's answer, or null when it refused. */
    private static <T> T value(LiveData<T> live) {
        List<T> got = new ArrayList<>();
        // The observer stays registered; the first value published is returned and any later ones
        // are ignored.
        live.observeForever(got::add);
        waitUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean dialogSays(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // False when there is no dialog, when the latest one is no longer showing, or when its
        // message differs.
        return d != null && d.isShowing() && message.equals(text(d.getWindow().getDecorView(), android.R.id.message));
    }

    private static View row(MainActivity main, int position) {
        RecyclerView list = view(main).findViewById(R.id.recyclerView);
        // Waits until the list has bound a holder at that position, failing after 15 seconds.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) view(main).findViewById(id)).setText(text);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View view(MainActivity main) {
        return shown(main).requireView();
    }

    private static int rows(MainActivity main) {
        return ((RecyclerView) view(main).findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private List<OfflineDrug> room() {
        // Opens a separate connection to the same database file the app uses; main-thread queries
        // are allowed because the tests run there, and closing it in finally gives each call a
        // fresh read.
        AppDatabase db = Room.databaseBuilder(app, AppDatabase.class, "drugdatabase").allowMainThreadQueries().build();
        try {
            return db.offlineDrugDao().findAll();
        } finally {
            db.close();
        }
    }

    /** Signs in, lets the first download fill Room and returns the MainActivity it comes back to. */
    private MainActivity signedInHome() throws Exception {
        signIn();
        // A first sign-in with an empty Room goes through the download screen before coming back
        // to Main.
        assertTrue(next() instanceof DownloadProgressActivity);
        MainActivity main = (MainActivity) next();
        // The list fills asynchronously, so the count is polled rather than read once.
        waitUntil(() -> rows(main) == CATALOGUE);
        return main;
    }

    @Test
    public void mainShowsHomeAndBottomNavigationSwitchesToSettingsAndBack() throws Exception {
        MainActivity main = signedInHome();
        assertTrue(shown(main) instanceof HomeFragment);
        main.findViewById(R.id.setting).performClick();
        waitUntil(() -> shown(main) instanceof SettingsFragment);
        main.findViewById(R.id.home).performClick();
        waitUntil(() -> shown(main) instanceof HomeFragment && rows(main) == CATALOGUE);
    }

    /** Restarts the server with a catalogue of 501 drugs: two pages of the 500 the download asks for. */
    private void serveTwoPages() throws Exception {
        // Read relative to the working directory the tests run from.
        JsonArray seed = JsonParser.parseString(Files.readString(Paths.get("stubs/stubserver/drugs.json"))).getAsJsonArray();
        JsonArray drugs = new JsonArray();
        // Example: i = 40 copies seed entry 40 % 38 = 2 and appends " 40" to its title, so every
        // copy has a distinct title.
        for (int i = 0; i < 501; i++) {
            JsonObject drug = seed.get(i % CATALOGUE).getAsJsonObject().deepCopy();
            // The suffix runs from 1000 to 1500, giving each copy a distinct id of the same
            // length.
            drug.addProperty("_id", "66a1f0c2e4b0a1b2c3d5" + (1000 + i));
            drug.addProperty("title", drug.get("title").getAsString() + " " + i);
            drugs.add(drug);
        }
        server.stop();
        // The server is restarted so that it loads the temporary file named by this property;
        // clearing it afterwards keeps it from carrying over to later server starts.
        System.setProperty("approved.stub.data", Files.writeString(Files.createTempFile("drugs", ".json"), drugs.toString()).toString());
        server = AppHost.startServer();
        System.clearProperty("approved.stub.data");
    }

    @Test
    public void firstDownloadFetchesEveryPageIntoRoomShowsProgressAndHomeListsThem() throws Exception {
        serveTwoPages();
        signIn();
        DownloadProgressActivity download = (DownloadProgressActivity) next();
        // This view stays readable after next() below, because a finished activity is only
        // destroyed at the screen change after that.
        View v = download.findViewById(android.R.id.content);
        // Waiting for page 2 proves the download paged before the screen moves on.
        waitUntil(() -> text(v, R.id.tvStatus).startsWith("Downloading page 2"));
        MainActivity main = (MainActivity) next();
        assertEquals("Download completed successfully!", text(v, R.id.tvStatus));
        assertEquals("Downloaded 501 drugs from 2 pages", text(v, R.id.tvPageInfo));
        assertEquals("Total: 501 drugs", text(v, R.id.tvTotalCount));
        assertEquals("100%", text(v, R.id.tvProgress));
        // Progress counts drugs, not percent: 500 from page 1 plus 1 from page 2.
        assertEquals(501, ((ProgressBar) v.findViewById(R.id.progressBar)).getProgress());
        assertEquals(501, room().size());
        waitUntil(() -> rows(main) == 501);
    }

    @Test
    public void firstDownloadCancelledOnItsLastPageLeavesRoomAsItWas() throws Exception {
        serveTwoPages();
        // A saved session and the cache off, so that neither Home's sync after a log-in nor its
        // first-time sync fills Room beside the download.
        app.getSharedPreferences("Approved", Context.MODE_PRIVATE).edit().putBoolean("cache_enabled", false).commit();
        LiveData<?> made = new PharmacySignupRepository().pharmacySignup(new PharmacySignupRequest(
                "Ama Mensah", EMAIL, "0240000000", PASSWORD, "Mensah Pharmacy"));
        // Any reply counts here; only its arrival is awaited.
        waitUntil(() -> made.getValue() != null);
        LiveData<LoginResponse> login = new LoginRepository().login(EMAIL, PASSWORD);
        waitUntil(() -> login.getValue() != null && login.getValue().getAccess_token() != null);
        // A saved session makes the launcher route straight to Main, skipping the log-in form.
        TokenManager.saveUserSession(app, login.getValue().getAccess_token(), "u1", EMAIL, "Ama Mensah", "", "", "", "", "");
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(next() instanceof MainActivity);
        // Main opens the download screen because Room starts empty.
        DownloadProgressActivity download = (DownloadProgressActivity) next();
        View v = download.findViewById(android.R.id.content);
        waitUntil(() -> text(v, R.id.tvStatus).startsWith("Downloading page 2"));
        // Cancelled while page 2 is in progress, after page 1 was already written.
        v.findViewById(R.id.btnCancel).performClick();
        waitUntil(() -> room().isEmpty()); // page 1 taken out again, before Home (which downloads into an empty Room) opens
        assertTrue(next() instanceof MainActivity);
        // The status is read from the cancelled screen's view kept above.
        assertEquals("Download cancelled", text(v, R.id.tvStatus));
    }

    @Test
    public void firstDownloadRefusedByTheServerSaysSoAndReturnsToMain() throws Exception {
        // A saved session whose token the server does not (or no longer) accept.
        TokenManager.saveUserSession(app, "token-the-server-never-issued", "u1", EMAIL, "Ama Mensah", "", "", "", "", "");
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The saved session routes to Main; with an empty Room, Main then asks for the download
        // screen.
        assertTrue(next() instanceof MainActivity);
        DownloadProgressActivity download = (DownloadProgressActivity) next();
        // After the refused call the download screen hands back to Main.
        assertTrue(next() instanceof MainActivity);
        assertEquals("Failed to get drug information", text(download.findViewById(android.R.id.content), R.id.tvStatus));
        // The refusal leaves Room with nothing in it.
        assertEquals(0, room().size());
    }

    @Test
    public void homeListsRoomOfflineAndTypedOrSpokenSearchNarrowsIt() throws Exception {
        MainActivity signedIn = signedInHome();
        // Going offline before the restart makes Home list the drugs from Room.
        offline();
        MainActivity main = restart(signedIn);
        waitUntil(() -> rows(main) == CATALOGUE);
        type(main, R.id.search, "amox");
        // The typed text narrows the list at once: "amox" matches two catalogue drugs and "xyz"
        // none.
        assertEquals(2, rows(main));
        assertTrue(text(row(main, 0), R.id.title).startsWith("Amoxicillin"));
        type(main, R.id.search, "xyz");
        assertEquals(0, rows(main));

        main.findViewById(R.id.microphone).performClick();
        // The microphone starts an activity for result; the test takes that intent and answers it
        // below.
        Intent speech = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Of the two recognised phrases, only the first lands in the search box.
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Ibuprofen", "I be profen"))));
        assertEquals("Ibuprofen", text(view(main), R.id.search));
        assertEquals(1, rows(main));
        assertEquals("Ibuprofen", text(row(main, 0), R.id.title));
    }

    @Test
    public void patientPanelTogglesIsRememberedAndItsEntriesBecomeTheLabelDefaults() throws Exception {
        MainActivity main = signedInHome();
        offline();
        View v = view(main);
        View content = v.findViewById(R.id.patientInfoContent);
        // The panel starts collapsed.
        assertEquals(View.GONE, content.getVisibility());
        // One click on the header both expands the panel and ticks its checkbox.
        v.findViewById(R.id.patientInfoHeader).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(((CheckBox) v.findViewById(R.id.cbPatientInfo)).isChecked());

        MainActivity again = restart(main);
        View w = view(again);
        // Still expanded after the restart, so the state was stored.
        assertEquals(View.VISIBLE, w.findViewById(R.id.patientInfoContent).getVisibility());
        type(again, R.id.etPatientName, "Kofi Boateng");
        type(again, R.id.etPatientContact, "0201234567");
        // Typing alone stores the defaults; no save step is needed.
        assertEquals("Kofi Boateng", prefs().getString("default_patient_name", ""));
        assertEquals("0201234567", prefs().getString("default_patient_contact", ""));
        // Lets the rows rebind so they pick up the new defaults.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kofi Boateng", text(row(again, 0), R.id.patientEditText));
        // Disp By defaults to the signed-in user's full name given at sign-up.
        assertEquals("Ama Mensah", text(row(again, 0), R.id.dispByEditText));

        // Unticking collapses the panel and stores false under patient_info_expanded.
        w.findViewById(R.id.cbPatientInfo).performClick();
        assertEquals(View.GONE, w.findViewById(R.id.patientInfoContent).getVisibility());
        assertFalse(prefs().getBoolean("patient_info_expanded", true));
    }

    @Test
    public void labelUpdateChangesTheDrugAndAddStoresANewTemplateBothSurvivingARestart() throws Exception {
        MainActivity main = signedInHome();
        offline();
        View first = row(main, 0);
        String title = text(first, R.id.title);
        // Before any edit the update button is hidden; after the instruction is edited the add
        // button shows.
        assertEquals(View.GONE, first.findViewById(R.id.update_label).getVisibility());
        ((EditText) first.findViewById(R.id.prescription)).setText("Chew one tablet at bedtime");
        assertEquals(View.VISIBLE, first.findViewById(R.id.add_label).getVisibility());
        first.findViewById(R.id.update_label).performClick();
        // Waits for the confirmation dialog, then closes it with its positive button.
        waitUntil(() -> dialogSays("Template updated successfully"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Room row with the same title now carries the new instruction.
        OfflineDrug updated = room().stream().filter(d -> d.getDrugName().equals(title)).findFirst().get();
        assertEquals("Chew one tablet at bedtime", updated.getInstruction());

        // The same first row is renamed and given a caution, then added as a new template, so Room
        // grows by one.
        View second = row(main, 0);
        ((EditText) second.findViewById(R.id.title)).setText("Nystatin Drops");
        ((EditText) second.findViewById(R.id.cautionTxt)).setText("Shake well");
        second.findViewById(R.id.add_label).performClick();
        waitUntil(() -> dialogSays("Template added successfully"));
        assertEquals(CATALOGUE + 1, room().size());
        assertEquals(View.GONE, second.findViewById(R.id.add_label).getVisibility());

        MainActivity again = restart(main);
        waitUntil(() -> rows(again) == CATALOGUE + 1);
        // Both the new template's title and the updated drug's instruction text are found by
        // search after the restart.
        type(again, R.id.search, "nystatin");
        assertEquals("Shake well", text(row(again, 0), R.id.cautionTxt));
        type(again, R.id.search, "chew one");
        assertEquals(title, text(row(again, 0), R.id.title));
    }

    @Test
    public void loginAndOnlineRefreshSyncRoomWithTheServer() throws Exception {
        MainActivity main = signedInHome();
        // Adds a label straight on the server, so Room does not yet know of it.
        DrugViewModel vm = new DrugViewModel((Application) app);
        String token = TokenManager.getToken(app);
        assertTrue(value(vm.addLabel(token, "Shake well", "5 ml twice a day", "Nystatin Drops")).getSuccess());
        // A new sign-in: HomeFragment syncs on its first resume.
        main.finish();
        endFinished();
        // A new log-in leads Home to sync on its first resume, which brings in the server-side
        // label.
        MainActivity after = login((LoginActivity) launch(new Intent(app, LoginActivity.class)));
        waitUntil(() -> rows(after) == CATALOGUE + 1);
        waitUntil(() -> room().size() == CATALOGUE + 1);
        // The sync clears this flag, so later resumes do not sync again.
        assertFalse(prefs().getBoolean("should_sync_on_resume", true));

        // Typing the patient name online redraws the rows but does not wipe and fetch the catalogue again.
        assertTrue(value(vm.addLabel(token, "", "Apply twice a day", "Clotrimazole Cream")).getSuccess());
        type(after, R.id.etPatientName, "Kofi");
        // Runs the main looper in 50 ms steps for 3 real seconds, giving any sync triggered by the
        // typing time to finish.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Still one more than the catalogue: the typing did not fetch the second label.
        assertEquals(CATALOGUE + 1, room().size());
        assertEquals(CATALOGUE + 1, rows(after));
    }

    @Test
    public void homeCacheCallsDoWhatTheySay() throws Exception {
        MainActivity main = signedInHome();
        HomeFragment home = (HomeFragment) shown(main);
        assertTrue(home.isCacheEnabled());
        // The cache size equals the number of drugs stored by the first download.
        assertEquals(CATALOGUE, home.getCacheSize());

        home.manualSync();
        assertEquals("Syncing data...", ShadowToast.getTextOfLatestToast());
        // The status reads 0 minutes because it is checked right after the sync.
        waitUntil(() -> home.getCacheStatus().equals("Synced 0 minutes ago"));
        waitUntil(() -> room().size() == CATALOGUE);

        // Clearing empties Room, the size drops to 0 and the status returns to "Never synced".
        home.clearCache();
        waitUntil(() -> "Cache cleared".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, room().size());
        assertEquals(0, home.getCacheSize());
        assertEquals("Never synced", home.getCacheStatus());

        // The failure flag is set by hand; retrySync clears it and refills Room.
        prefs().edit().putBoolean("sync_failed", true).apply();
        home.retrySync();
        waitUntil(() -> "Data loaded successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().getBoolean("sync_failed", true));
        assertEquals(CATALOGUE, room().size());
        assertEquals(CATALOGUE, home.getCacheSize());

        // Turning the cache off empties Room.
        home.setCacheEnabled(false);
        assertFalse(home.isCacheEnabled());
        waitUntil(() -> room().isEmpty());

        // syncData downloads every page, then signs out and restarts the app from its launcher.
        home.syncData();
        assertTrue(next() instanceof SplashActivity);
        assertEquals(CATALOGUE, room().size());
        // Signing out leaves an empty token.
        assertEquals("", TokenManager.getToken(app));
    }

    @Test
    public void drugViewModelLabelAndSearchCallsReturnTheServersData() throws Exception {
        signIn();
        String token = TokenManager.getToken(app);
        DrugViewModel vm = new DrugViewModel((Application) app);
        // The full catalogue comes back unfiltered, and "amoxicillin" matches two drugs.
        assertEquals(CATALOGUE, value(vm.getDrugResponseLiveData(token)).getTemplates().size());
        assertEquals(2, value(vm.searchDrugs(token, "amoxicillin")).getTemplates().size());
        assertTrue(value(vm.addLabel(token, "Shake well", "1 ml four times a day", "Nystatin Drops")).getSuccess());
        // The label just added is read back through a search to get its server id for the update.
        Label added = value(vm.getDrugResponseLiveDataSearch(token, "nystatin")).getTemplates().get(0);
        assertEquals("1 ml four times a day", added.getInstruction());
        assertTrue(value(vm.updateLabel(token, "Shake well", "2 ml four times a day", "Nystatin Drops", added.getId())).getSuccess());
        assertEquals("2 ml four times a day", value(vm.getDrugResponseLiveDataSearch(token, "nystatin")).getTemplates().get(0).getInstruction());
        // A token the server never issued is refused: the calls publish null.
        assertNull(value(vm.getDrugResponseLiveData("forged")));
        // An update naming an id the server does not hold publishes null as well.
        assertNull(value(vm.updateLabel(token, "", "", "Nystatin Drops", "no-such-id")));
    }
}
