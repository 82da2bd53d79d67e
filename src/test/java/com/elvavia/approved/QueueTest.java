/*
 * Robolectric tests of the print queue: rows added on Home, the three Home bar buttons, the queue
 * screen, refill scheduling and SMS scheduling. Each test gets a new StubServer and
 * HomeWithPrinter, and most results are checked against the schedules and SMS the server recorded.
 * In the tests the first bar button prints the queue, the second opens the queue screen and the
 * third sends an SMS. printedLines decodes the bytes sent to the printer, and answer checks a
 * dialog's title before clicking one of its buttons. Waits poll until asynchronous server calls
 * and printing have finished.
 */
package com.elvavia.approved;

import static com.elvavia.approved.AppHost.waitUntil;
import static com.elvavia.approved.HomeWithPrinter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvavia.approved.models.Drug_Model;
import com.elvavia.approved.ui.MainActivity;
import com.elvavia.approved.ui.QueueActivity;
import com.syrovia.data.CommandReader;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 14 to 17: the print queue on Home, the queue screen, refill and SMS scheduling. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QueueTest {

    private StubServer server;
    private HomeWithPrinter host;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        host = new HomeWithPrinter();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Enables Bluetooth, pairs, signs in and waits for the connection toast, so the printing tests
     * start with a connected printer.
     */
    private MainActivity homeWithPrinter() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = host.pairPrinter().signedInHome();
        waitUntil(() -> ShadowToast.showedToast("Printer successfully connected"));
        return main;
    }

    /** Image lines the printer got so far; -1 while a page is still arriving. */
    private int printedLines() {
        try {
            // A partly received page makes CommandReader throw, and returning -1 lets a waitUntil
            // that compares the count keep polling rather than fail.
            return CommandReader.read(host.sent.toByteArray()).rows.size();
        } catch (AssertionError | RuntimeException e) {
            return -1;
        }
    }

    private static void answer(String title, int button) {
        // Checking the title first makes sure the button clicked belongs to the expected dialog.
        assertEquals(title, title());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Opens the queue screen with Home's "View items in queue". */
    private static QueueActivity queueScreen(MainActivity main) throws Exception {
        bar(main, 1).performClick();
        return (QueueActivity) AppHost.next(main);
    }

    private static View item(QueueActivity screen, int position, int id) {
        return HomeWithPrinter.item(screen.findViewById(R.id.recycler_view), position).findViewById(id);
    }

    /**
     * Uses the adapter's count, which includes rows that are not laid out on screen.
     */
    private static int count(QueueActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static Button refill(QueueActivity screen) {
        // The refill button is looked up in the action bar's custom view.
        return screen.getSupportActionBar().getCustomView().findViewById(R.id.refill_all_button);
    }

    @Test
    public void rowsGoToTheQueueAndPrintQueueWithRemindersPrintsEveryLabel() throws Exception {
        MainActivity main = homeWithPrinter();
        addToQueue(main, 0, "Ama Owusu", "Yaw Mensah", "0241234567");
        assertEquals("View items in queue: 1", bar(main, 1).getText().toString());
        addToQueue(main, 2, "Ama Owusu", "Efua Sarpong", "0207654321");
        assertEquals("View items in queue: 2", bar(main, 1).getText().toString());
        // Queue entries keep the order in which rows were added, so index 1 is the entry for row
        // 2.
        Drug_Model second = queue().get(1);
        assertEquals(DRUGS[2][0] + "|Ama Owusu|Efua Sarpong|0207654321",
                second.getDrugName() + "|" + second.getDisplayBy() + "|" + second.getPatient() + "|" + second.getPharm());

        // The positive button prints and also schedules reminders, one for each queued entry.
        bar(main, 0).performClick();
        answer("Schedule SMS Reminders", DialogInterface.BUTTON_POSITIVE);
        // 800 lines are two labels of 400 lines each, one for each queued entry.
        waitUntil(() -> server.smsSchedules().size() == 2 && printedLines() == 800);
        // The server's records are sorted before comparing because the order in which they arrive
        // is not fixed; each gets Daily at 08:00 for 5 days.
        assertEquals(Arrays.asList("Efua Sarpong|0207654321|" + DRUGS[2][0] + "|Daily|08:00|5",
                "Yaw Mensah|0241234567|" + DRUGS[0][0] + "|Daily|08:00|5"), server.smsSchedules().stream().map(r -> fields(r,
                "patient_name", "patient_phone", "drug_name", "frequency", "time", "number_of_days")).sorted().collect(Collectors.toList()));
        assertTrue(queue().isEmpty());
        assertEquals("View items in queue: 0", bar(main, 1).getText().toString());
    }

    @Test
    public void printQueueSaysWhenEmptyCancelKeepsTheQueueNoPrintsItAndSendSmsNeedsTheContact() throws Exception {
        MainActivity main = homeWithPrinter();
        bar(main, 0).performClick();
        answer("Queue is empty", DialogInterface.BUTTON_POSITIVE);
        addToQueue(main, 1, "Ama Owusu", "Yaw Mensah", "");
        bar(main, 0).performClick();
        // Neutral cancels, and the queued entry stays.
        answer("Schedule SMS Reminders", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, queue().size());

        // Send SMS needs a patient contact and refuses until one is typed into Home's contact
        // field.
        bar(main, 2).performClick();
        assertTrue(ShadowToast.showedToast("Please enter patient contact information"));
        type(home(main).requireView(), R.id.etPatientContact, "0241234567");
        bar(main, 2).performClick();
        waitUntil(() -> ShadowToast.showedToast("SMS sent successfully"));
        // The contact goes out with its leading 0 replaced by +233 ("0241234567" becomes
        // "+233241234567"), and the message is the row's DRUGS values joined by newlines.
        assertEquals("+233241234567|" + String.join("\n", DRUGS[1]), fields(server.lastSms(), "phone_number", "message"));

        bar(main, 0).performClick();
        // Negative prints without reminders: one 400-line label, an emptied queue and no schedules
        // on the server.
        answer("Schedule SMS Reminders", DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> printedLines() == 400);
        assertTrue(queue().isEmpty());
        assertTrue(server.smsSchedules().isEmpty());
    }

    @Test
    public void queueScreenListsSelectsDeletesAndClears() throws Exception {
        MainActivity main = host.signedInHome();
        for (int i = 0; i < 3; i++) {
            addToQueue(main, i, "Ama Owusu", "Patient " + i, "024000000" + i);
        }
        QueueActivity screen = queueScreen(main);
        assertEquals(3, count(screen));
        assertEquals(DRUGS[1][0], ((TextView) item(screen, 1, R.id.title_text_view)).getText().toString());

        refill(screen).performClick();
        assertTrue(ShadowToast.showedToast("Please select items to refill"));
        // Clicking rows 0, 2 and then 0 again leaves only row 2 checked, hence "Refill (1)".
        for (int position : new int[] {0, 2, 0}) {
            item(screen, position, R.id.selection_checkbox).performClick();
        }
        assertEquals("Refill (1)", refill(screen).getText().toString());
        item(screen, 2, R.id.selection_checkbox).performClick();
        // With nothing checked the button shows "Refill All", yet pressing it still asks for a
        // selection, as the checks below show.
        assertEquals("Refill All", refill(screen).getText().toString());

        // A checked row that is deleted, or cleared with the queue, is no longer to refill.
        item(screen, 0, R.id.selection_checkbox).performClick();
        // Deleting row 0 moves the rows up, so the queue now starts with the entries for rows 1
        // and 2.
        item(screen, 0, R.id.delete_button).performClick();
        assertEquals(2, count(screen));
        assertEquals(DRUGS[1][0] + DRUGS[2][0], queue().get(0).getDrugName() + queue().get(1).getDrugName());
        refill(screen).performClick();
        assertEquals("Please select items to refill", ShadowToast.getTextOfLatestToast());
        // Checks the entry for row 2 just before clearing, to show that clearing drops it from the
        // selection too.
        item(screen, 1, R.id.selection_checkbox).performClick();
        screen.findViewById(R.id.clear_queue_text_view).performClick();
        assertEquals(0, count(screen));
        assertTrue(queue().isEmpty());
        assertEquals("Refill All", refill(screen).getText().toString());
        refill(screen).performClick();
        assertEquals("Please select items to refill", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refillFromTheQueueSchedulesTheCheckedDrugsAndSavesThePatient() throws Exception {
        MainActivity main = host.signedInHome();
        addToQueue(main, 0, "Ama Owusu", "Yaw Mensah", "");
        addToQueue(main, 1, "Ama Owusu", "Yaw Mensah", "");
        QueueActivity screen = queueScreen(main);
        item(screen, 0, R.id.selection_checkbox).performClick();
        item(screen, 1, R.id.selection_checkbox).performClick();
        refill(screen).performClick();
        idle();
        View form = dialog();
        // The form lists the checked entries' drug names joined by ", ".
        assertEquals(DRUGS[0][0] + ", " + DRUGS[1][0], text(form, R.id.etMedicines));
        type(form, R.id.etPatientName, "Yaw Mensah");
        // The spaces are removed and the leading 0 becomes +233, as the server's record shows.
        type(form, R.id.etPhoneNumber, "024 123 4567");
        form.findViewById(R.id.btnSchedule).performClick();

        waitUntil(() -> "Refill Scheduled".equals(title()));
        assertEquals("Refill reminder scheduled successfully", text(dialog(), android.R.id.message));
        // Medicines reach the server as a JSON array of the drug names.
        assertEquals("+233241234567|Daily|Yaw Mensah|[\"" + DRUGS[0][0] + "\",\"" + DRUGS[1][0] + "\"]",
                fields(server.refillSchedules().get(0), "PhoneNumber", "Frequency", "PatientName", "Medicines"));
        SharedPreferences saved = host.app.getSharedPreferences("Approved", 0);
        // A successful refill stores the patient's name and normalised phone as the defaults in
        // the "Approved" preferences.
        assertEquals("Yaw Mensah|+233241234567", saved.getString("default_patient_name", "") + "|" + saved.getString("default_patient_contact", ""));
        assertEquals("Refill All", refill(screen).getText().toString());
        // Both check boxes are cleared once the refill is scheduled.
        assertFalse(((CheckBox) item(screen, 0, R.id.selection_checkbox)).isChecked()
                || ((CheckBox) item(screen, 1, R.id.selection_checkbox)).isChecked());
        // The patient's name, phone and medicines stay out of the log.
        for (String tag : new String[] {"RefillScheduleDialog", "RefillScheduleRepository"}) {
            assertTrue(ShadowLog.getLogsForTag(tag).stream().noneMatch(log -> log.msg.contains("Yaw Mensah")
                    || log.msg.contains("241234567") || log.msg.contains(DRUGS[0][0])));
        }
    }

    @Test
    public void aRecycledRowTakesTheStoredPatientNotTheOneTypedInAnotherRow() throws Exception {
        RecyclerView list = list(host.signedInHome());
        View row = HomeWithPrinter.item(list, 0);
        type(row, R.id.patientEditText, "Yaw Mensah");
        type(row, R.id.pharmEditText, "0241234567");
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1); // the row's views reused for row 1
        // Both fields come out empty because the entry for row 1 has no stored patient or phone.
        assertEquals("|", text(row, R.id.patientEditText) + "|" + text(row, R.id.pharmEditText));
    }

    @Test
    public void refillDialogFromHomeRefusesAnEmptyNameAndShowsTheServersRefusal() throws Exception {
        MainActivity main = host.signedInHome();
        // Opens the refill form straight from Home, so Medicines starts empty.
        home(main).showRefillScheduleDialog();
        idle();
        View form = dialog();
        form.findViewById(R.id.btnSchedule).performClick();
        assertEquals("Please enter patient name", ShadowToast.getTextOfLatestToast());
        type(form, R.id.etPatientName, "Yaw Mensah");
        type(form, R.id.etPhoneNumber, "0241234567");
        // Only a comma and spaces, so the list holds no medicine name; the form sends it anyway
        // and the server refuses.
        type(form, R.id.etMedicines, " , ");
        form.findViewById(R.id.btnSchedule).performClick();
        waitUntil(() -> "Error".equals(title()));
        // The dialog puts the server's reason after a blank line.
        assertEquals("Failed to schedule refill.\n\nMedicines must list at least one medicine", text(dialog(), android.R.id.message));
        assertTrue(server.refillSchedules().isEmpty());
    }

    @Test
    public void smsScheduleDialogChecksItsFieldsAndSchedulesTheReminder() throws Exception {
        MainActivity main = host.signedInHome();
        addToQueue(main, 2, "Ama Owusu", "Yaw Mensah", "0241234567");
        QueueActivity screen = queueScreen(main);
        item(screen, 0, R.id.sms_button).performClick();
        idle();
        View form = dialog();
        // The phone is filled in from the queued entry.
        assertEquals("0241234567", text(form, R.id.etPatientPhone));
        EditText name = form.findViewById(R.id.etPatientName), days = form.findViewById(R.id.etNumberOfDays);
        name.setText("");
        form.findViewById(R.id.btnSchedule).performClick();
        // Empty-field errors appear on the field and no request is sent.
        assertEquals("Patient name is required", String.valueOf(name.getError()));
        name.setText("Yaw Mensah");
        days.setText("0");
        form.findViewById(R.id.btnSchedule).performClick();
        assertEquals("Number of days must be greater than 0", String.valueOf(days.getError()));
        days.setText("7");
        // The form sends an invalid date to the server, which refuses it, and the server's message
        // is shown in the toast.
        type(form, R.id.etScheduleDate, "someday");
        ((Spinner) form.findViewById(R.id.spinnerTime)).setSelection(38);         // 09:30
        ((Spinner) form.findViewById(R.id.spinnerFrequency)).setSelection(1);     // Weekly
        form.findViewById(R.id.btnSchedule).performClick();
        waitUntil(() -> ShadowToast.showedToast("Failed to schedule SMS: time must be HH:mm and schedule_date yyyy-MM-dd"));
        assertTrue(server.smsSchedules().isEmpty());

        type(form, R.id.etScheduleDate, "2030-01-15");
        form.findViewById(R.id.btnSchedule).performClick();
        waitUntil(() -> ShadowToast.showedToast("SMS scheduled successfully"));
        // Unlike refill, the SMS schedule keeps the phone as typed, without +233.
        assertEquals("Yaw Mensah|0241234567|" + DRUGS[2][0] + "|09:30|2030-01-15|Weekly|7", fields(server.smsSchedules().get(0),
                "patient_name", "patient_phone", "drug_name", "time", "schedule_date", "frequency", "number_of_days"));
    }

    @Test
    public void smsScheduleDialogComesBackWhenTheQueueScreenIsRecreated() throws Exception {
        addToQueue(host.signedInHome(), 2, "Ama Owusu", "Yaw Mensah", "0241234567");
        // The queue screen is built here with an ActivityController so that it can be recreated
        // below.
        ActivityController<QueueActivity> screen = Robolectric.buildActivity(QueueActivity.class).setup();
        item(screen.get(), 0, R.id.sms_button).performClick();
        idle();
        screen.recreate(); // a rotation: the fragment manager makes the dialog anew
        idle();
        // The recreated screen's dialog is found by its fragment tag, since the earlier dialog
        // view belongs to the old activity.
        View form = ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("SmsScheduleDialog"))
                .requireDialog().getWindow().getDecorView();
        assertEquals("Yaw Mensah|0241234567", text(form, R.id.etPatientName) + "|" + text(form, R.id.etPatientPhone));
        type(form, R.id.etScheduleDate, "2030-01-15");
        form.findViewById(R.id.btnSchedule).performClick();
        waitUntil(() -> !server.smsSchedules().isEmpty());
        // The dialog made anew still schedules the drug of the queued entry.
        assertEquals(DRUGS[2][0], fields(server.smsSchedules().get(0), "drug_name"));
    }
}
