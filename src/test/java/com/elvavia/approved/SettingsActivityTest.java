/*
 * Robolectric tests of the label settings screen and of the preference keys it writes. The first
 * test opens the screen from the Settings tab and stops the stub server. It then sets every
 * spinner by its text, fills the text fields and ticks the border box, saves, and checks the
 * stored keys. It also checks that the named font asset can be opened and that a reopened screen
 * shows the same values. The second test checks that the cache, online search and sync controls
 * write their preferences at once, each confirmed through a dialog where one appears.
 */
package com.elvavia.approved;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.elvavia.approved.SettingsTabTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.elvavia.approved.ui.*;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Job 20: the label settings screen, its saved values and the keys printing reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The order matches the choices array in the first test and the keys it reads back.
     */
    private static final int[] SPINNERS = {R.id.paper_type, R.id.paper_size, R.id.space_top, R.id.template, R.id.font_family, R.id.font, R.id.mySpinner};
    private static final int[] FIELDS = {R.id.etDefaultPatientName, R.id.etDefaultPatientContact, R.id.etPharmacyName, R.id.etPharmacyPhone, R.id.etPharmacyAddress};

    /**
     * Lists the spinners' selected items, then the fields' text, then the border state, joined by
     * '|', so a full screen reads like "Plain paper|...|1 University Ave|true".
     */
    private static String shown(Activity screen) {
        StringBuilder all = new StringBuilder();
        for (int id : SPINNERS) {
            all.append(((Spinner) screen.findViewById(id)).getSelectedItem()).append('|');
        }
        for (int id : FIELDS) {
            all.append(((TextView) screen.findViewById(id)).getText()).append('|');
        }
        return all.append(((CheckBox) screen.findViewById(R.id.border_checkbox)).isChecked()).toString();
    }

    @Test
    public void everyControlIsSavedAndLoadedAndPrintingFindsTheFont() throws Exception {
        StubServer server = AppHost.startServer();
        MainActivity main = settingsTab(signUp());
        row(main, 1).performClick();
        Activity screen = AppHost.next(main);
        // The save and the reopen that follow run with the server stopped, so they do not depend
        // on it.
        server.stop();
        String[] choices = {"Plain paper", "70x50", "5", "Light", "Work Sans", "SemiBold", "Symbols"};
        for (int i = 0; i < SPINNERS.length; i++) {
            Spinner spinner = screen.findViewById(SPINNERS[i]);
            for (int p = 0; p < spinner.getCount(); p++) {
                // Matching by text avoids depending on item positions; a spinner with no matching
                // item keeps its selection, and the final comparison would then fail.
                if (choices[i].equals(spinner.getItemAtPosition(p))) {
                    spinner.setSelection(p);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a new family reloads the weights
        }
        String[] values = {"Kofi Boateng", "0200000001", "Legon Pharmacy", "0302000002", "1 University Ave"};
        for (int i = 0; i < FIELDS.length; i++) {
            ((TextView) screen.findViewById(FIELDS[i])).setText(values[i]);
        }
        // The click toggles the box, and the stored value below shows it ends up ticked.
        screen.findViewById(R.id.border_checkbox).performClick();
        screen.findViewById(R.id.saveButton).performClick();
        dialog("Settings updated successfully");

        StringBuilder stored = new StringBuilder();
        // getString with a null default makes a missing key appear as "null" in the joined string.
        for (String key : new String[] {"paper_type", "paper_size", "space", "template", "font_name", "font_weight", "font", "option",
                "default_patient_name", "default_patient_contact", "pharmacy_name", "phone_number", "address"}) {
            stored.append(prefs().getString(key, null)).append('|');
        }
        // The template is stored in lower case, and family "Work Sans" with weight "SemiBold"
        // gives the font file "work_sans_semibold.ttf".
        assertEquals("Plain paper|70x50|5|light|Work Sans|SemiBold|work_sans_semibold.ttf|Symbols|Kofi Boateng|0200000001|"
                + "Legon Pharmacy|0302000002|1 University Ave|true", stored.toString() + prefs().getBoolean("border", false));
        // HomeFragment reads these keys for a label and opens the font asset named.
        app().getAssets().open(prefs().getString("font", "")).close();

        Activity reopened = AppHost.launch(new Intent(main, SettingsActivity.class));
        // The same 100 ms wait as above, before the reopened screen's values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(String.join("|", choices) + "|" + String.join("|", values) + "|true", shown(reopened));
    }

    @Test
    public void cacheSearchAndSyncControlsWriteTheirKeysAtOnce() {
        SharedPreferences prefs = prefs();
        // last_sync_time is set to 1 before each action, so a later 0 shows that the action itself
        // reset it.
        prefs.edit().putLong("last_sync_time", 1).putBoolean("sync_failed", true).commit();
        Activity screen = AppHost.launch(new Intent(app(), SettingsActivity.class));
        TextView status = screen.findViewById(R.id.tvCacheStatus);
        // A stored sync time makes the status begin with "Synced ".
        assertTrue(status.getText().toString().startsWith("Synced "));

        screen.findViewById(R.id.cbOnlineSearchEnabled).performClick();
        screen.findViewById(R.id.cbCacheEnabled).performClick();
        // Turning the cache off asks about clearing it, and the positive answer stores
        // cache_enabled false.
        press(dialog("Do you want to clear the existing cache?"), BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("enable_online_search", false));
        assertFalse(prefs.getBoolean("cache_enabled", true));
        assertEquals("Cache disabled", status.getText().toString());

        screen.findViewById(R.id.btnSyncNow).performClick();
        assertEquals(0, prefs.getLong("last_sync_time", -1));

        prefs.edit().putLong("last_sync_time", 1).commit();
        View retry = screen.findViewById(R.id.btnRetrySync);
        retry.performClick();
        // The retry is confirmed in a dialog, after which the failed flag is cleared, the time
        // reset and the retry button hidden.
        press(dialog("retry the failed sync"), BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("sync_failed", true));
        assertEquals(0, prefs.getLong("last_sync_time", -1));
        assertEquals(View.GONE, retry.getVisibility());

        prefs.edit().putLong("last_sync_time", 1).commit();
        screen.findViewById(R.id.btnClearCache).performClick();
        // Clearing the cache resets the sync time and shows "Cache cleared".
        press(dialog("This will clear all cached data"), BUTTON_POSITIVE);
        assertEquals(0, prefs.getLong("last_sync_time", -1));
        assertEquals("Cache cleared", status.getText().toString());
    }
}
