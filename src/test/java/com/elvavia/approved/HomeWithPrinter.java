package com.elvavia.approved;

import static com.elvavia.approved.AppHost.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.elvavia.approved.database.AppDatabase;
import com.elvavia.approved.fragments.HomeFragment;
import com.elvavia.approved.models.Drug_Model;
import com.elvavia.approved.models.OfflineDrug;
import com.elvavia.approved.models.PharmacySignupRequest;
import com.elvavia.approved.models.User;
import com.elvavia.approved.repositories.LoginRepository;
import com.elvavia.approved.repositories.PharmacySignupRepository;
import com.elvavia.approved.response.LoginResponse;
import com.elvavia.approved.ui.MainActivity;
import com.elvavia.approved.utils.TokenManager;
import com.google.gson.JsonObject;
import com.syrovia.bluetooth.BluetoothUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Home after a sign-in, for the print and queue tests: the drugs it lists, a paired printer, its views. */
final class HomeWithPrinter {

    /**
     * Each row holds title, instruction and caution. They get Room ids 1 to 3 in this order.
     */
    static final String[][] DRUGS = {
            {"Amoxil 500mg", "1 capsule 3 times daily", "Finish the course"},
            {"Panadol 500mg", "2 tablets every 6 hours", "Max 8 a day"},
            {"Ibuprofen 400mg", "1 tablet twice daily", "Take after meals"}};

    final Context app = RuntimeEnvironment.getApplication();
    /** What the app wrote to the printer's socket. */
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    HomeWithPrinter() {
        // The Realm stand-in keeps its objects for the life of the process: each test starts with an empty queue.
        Realm.init(app);
        // The default configuration, emptied below so no queue items carry over.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(Realm::deleteAll);
        // Realm instances are reference-counted per thread, so close() is repeated until every
        // open count is released.
        while (!realm.isClosed()) { // and with no instance left open by an earlier test's screens
            realm.close();
        }
        // The user granted the Bluetooth permissions Home asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_PRIVILEGED);
    }

    /** Pairs a printer whose coded name BluetoothUtils accepts (203 dpi) and keeps what reaches its socket. */
    HomeWithPrinter pairPrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("LP-105223456");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Bytes the app writes through write(byte[], int, int) land in sent. The pipe is never
        // connected to a reader.
        shadowOf(printer.createRfcommSocketToServiceRecord(BluetoothUtils.sppUuid)).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                sent.write(b, off, len);
            }
        });
        return this;
    }

    /**
     * Signs in with the app's sign-up and log-in calls and saves the session as LoginActivity does, puts
     * DRUGS in Room and opens the app from the launcher, which routes to Home.
     */
    MainActivity signedInHome() throws Exception {
        // Two slots, because the lambdas can only capture effectively final locals.
        Object[] reply = {null, null};
        new PharmacySignupRepository().pharmacySignup(new PharmacySignupRequest(
                "Kofi Boateng", "kofi@pharm.gh", "0240000000", "secret12", "Boateng Pharmacy")).observeForever(r -> reply[0] = r);
        waitUntil(() -> reply[0] != null);
        new LoginRepository().login("kofi@pharm.gh", "secret12").observeForever(r -> reply[1] = r);
        waitUntil(() -> reply[1] != null);
        LoginResponse login = (LoginResponse) reply[1];
        User user = login.getUser();
        TokenManager.saveUserSession(app, login.getAccess_token(), user.getId(), user.getEmail(), user.getFullName(),
                user.getPhone(), user.getCompany(), user.getFullName(), "", "");
        // Written before launch, so Home lists them from Room. The ids are fixed at 1 to 3.
        AppDatabase db = Room.databaseBuilder(app, AppDatabase.class, "drugdatabase").allowMainThreadQueries().build();
        for (int i = 0; i < DRUGS.length; i++) {
            OfflineDrug drug = new OfflineDrug();
            drug.setId(i + 1);
            drug.setDrugName(DRUGS[i][0]);
            drug.setInstruction(DRUGS[i][1]);
            drug.setCaution(DRUGS[i][2]);
            db.offlineDrugDao().insert(drug);
        }
        db.close();
        // With a saved session the splash routes straight to Main.
        MainActivity main = (MainActivity) AppHost.next(AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        // The adapter may be null until Home attaches it.
        waitUntil(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == DRUGS.length);
        return main;
    }

    static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static RecyclerView list(MainActivity main) {
        return home(main).requireView().findViewById(R.id.recyclerView);
    }

    /** The laid out row view at the position. */
    static View item(RecyclerView list, int position) {
        // A forced 1080 × 20000 layout gives every row a holder, since no window lays the list out
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types Disp By, patient and contact on the Home row and taps its "Add to queue". */
    static void addToQueue(MainActivity main, int position, String dispBy, String patient, String contact) {
        View row = item(list(main), position);
        type(row, R.id.dispByEditText, dispBy);
        type(row, R.id.patientEditText, patient);
        type(row, R.id.pharmEditText, contact);
        row.findViewById(R.id.addToQueue).performClick();
        // Runs the work the click posted to the main looper.
        idle();
    }

    /** The action bar's labels: 0 "Print Queue", 1 "View items in queue: N", 2 "Send SMS". */
    static TextView bar(MainActivity main, int index) {
        return (TextView) ((ViewGroup) main.getSupportActionBar().getCustomView()).getChildAt(index);
    }

    static List<Drug_Model> queue() {
        Realm realm = Realm.getDefaultInstance();
        // Copied into a list and the instance closed on each call, so no instance stays open
        // between calls.
        List<Drug_Model> items = new ArrayList<>(realm.where(Drug_Model.class).findAll());
        realm.close();
        return items;
    }

    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's view tree. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Null when the tree has no such view, e.g. a dialog without a title.
        return view == null ? null : view.getText().toString();
    }

    static String title() {
        return text(dialog(), androidx.appcompat.R.id.alertTitle);
    }

    /** The named fields of a request the server kept, joined with '|'. */
    static String fields(JsonObject request, String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            // Objects, arrays and JSON null are written as JSON text: a = "x", b = [1] gives
            // "x|[1]". A field missing from the request throws.
            out.append(out.length() == 0 ? "" : "|").append(request.get(name).isJsonPrimitive()
                    ? request.get(name).getAsString() : request.get(name).toString());
        }
        return out.toString();
    }
}
