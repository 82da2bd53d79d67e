/*
 * Lets the user view and edit app settings, all kept in one private SharedPreferences file named
 * after the app_name string resource. onCreate reads every saved value, fills the text fields,
 * checkboxes and spinners, and attaches the listeners. The cache, online-search and border
 * checkboxes and the three sync buttons write their keys at once. The text fields, paper, spacing,
 * template, font and Text/Symbols choices are written only when the save button is pressed.
 * Choosing a font family calls loadFontWeights to refill the weight spinner, and saving calls
 * fontFileName to turn the chosen family and weight into a .ttf file name stored beside them.
 */
package com.elvavia.approved.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elvavia.approved.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All views and listeners are set up in onCreate, and most of the screen's state lives in local
 * variables captured by the anonymous listeners rather than in fields.
 */
public class SettingsActivity extends AppCompatActivity {
    private String selectedFontWeight;

    private String selectedFontName;
    /**
     * Labels for the paper type spinner; the save handler stores the chosen label as is under
     * "paper_type", so the stored text must equal a label exactly for onCreate to reselect it.
     */
    String[] paper_type = { "Pre-printed", "Plain paper" };
    /**
     * Same role for "paper_size"; "50x50" is also the read default in onCreate, so a fresh install
     * selects the first entry.
     */
    String[] paper_sizes = { "50x50", "70x50" };
    /**
     * Assigned in onCreate before the first loadFontWeights call, which sets this spinner's
     * adapter and selection.
     */
    Spinner fontWeightSpinner;
    /**
     * The save handler stores these labels lowercased under "template", and onCreate capitalizes
     * the stored first letter to find the label again.
     */
    String[]  templates = { "Dark", "Light" };

    //Text or symbol setting
    private TextView textView;
    /**
     * Text/Symbols spinner, read again by the save handler to store "option".
     */
    private Spinner mySpinner;

    private EditText valueEditText;
    private TextView captionTextView;

    /**
     * Families shown in the font family spinner; each name must match a case in loadFontWeights
     * exactly, and fontFileName lowercases it and turns spaces into underscores.
     */
    private final String[] fontNames = new String[]{
            "Open Sans", "Lato", "Roboto", "Nunito", "Poppins", "Inter", "Work Sans"
    };

    /**
     * Filled in onCreate with a weight array for each name in fontNames; the weight spinner itself
     * is filled from the separate lists in loadFontWeights.
     */
    private final Map<String, String[]> fontWeightsByFontName = new HashMap<String, String[]>();




    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves like the back key, and returning true marks the
        // navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu items are handled here; every call is passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle("Settings");
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        // Must be set before loadFontWeights is called further down, since that method puts an
        // adapter on this spinner.
        fontWeightSpinner = findViewById(R.id.font);

        // Choices for the space at the top are the strings "1" through "100", so position i holds
        // the text of i + 1.
        String[] space = new String[100];
        for (int i = 0; i < 100; i++) {
            space[i] = String.valueOf(i + 1);
        }

        // Access the preferences for the current app
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        //check for previously save values
        String papertype= sharedPreferences.getString("paper_type","");
        // Defaults apply only when a key was never saved; "50x50" matches paper_sizes, so a new
        // install selects it.
        String papersize= sharedPreferences.getString("paper_size","50x50");
        // Stored as a string, so it is parsed here and turned back into text for the spinner
        // lookup further down; the save handler writes only entries of the space array.
        int spaceAtTop= Integer.parseInt(sharedPreferences.getString("space","0"));

        // Create the mapping
        fontWeightsByFontName.put("Open Sans", new String[] { "Light","LightItalic", "Regular","Italic", "Semibold","SemiboldItalic", "Bold", "BoldItalic", "ExtraBold", "ExtraBoldItalic"});
        fontWeightsByFontName.put("Lato", new String[] {"Light", "LightItalic","Regular", "Italic", "Medium", "MediumItalic", "Semibold", "SemiboldItalic","Bold", "BoldItalic", "Black","BlackItalic" });
        fontWeightsByFontName.put("Roboto", new String[] { "Thin","ThinItalic", "Light","LightItalic", "Regular","Italic",  "Medium","MediumItalic", "Bold", "BoldItalic", "Black","BlackItalic"});
        fontWeightsByFontName.put("Nunito", new String[] { "Light","LightItalic", "Regular","Italic", "SemiBold","SemiBoldItalic", "Bold", "BoldItalic", "ExtraBold", "ExtraBoldItalic",});
        fontWeightsByFontName.put("Poppins", new String[] { "Light","LightItalic", "Regular","Italic", "Medium","MediumItalic", "SemiBold","SemiBoldItalic", "Bold", "BoldItalic", "ExtraBold", "ExtraBoldItalic",});
        fontWeightsByFontName.put("Inter", new String[] { "Thin","ThinItalic", "ExtraLight", "ExtraLightItalic","Regular","Italic", "Medium","MediumItalic", "SemiBold","SemiBoldItalic", "Bold", "BoldItalic", "ExtraBold", "ExtraBoldItalic",});
        fontWeightsByFontName.put("Work Sans", new String[] { "Thin","ThinItalic", "ExtraLight","ExtraLightItalic", "Light","LightItalic", "Regular","Italic", "Medium","MediumItalic", "SemiBold","SemiBoldItalic", "Bold", "BoldItalic", "ExtraBold", "ExtraBoldItalic",});



        // Retrieve UI elements using findViewById
        EditText etDefaultPatientName = findViewById(R.id.etDefaultPatientName);
        EditText etDefaultPatientContact = findViewById(R.id.etDefaultPatientContact);
        EditText etPharmacyName = findViewById(R.id.etPharmacyName);
        EditText etPharmacyPhone = findViewById(R.id.etPharmacyPhone);
        EditText etPharmacyAddress = findViewById(R.id.etPharmacyAddress);

        // Cache settings UI elements
        CheckBox cbCacheEnabled = findViewById(R.id.cbCacheEnabled);
        CheckBox cbOnlineSearchEnabled = findViewById(R.id.cbOnlineSearchEnabled);
        TextView tvCacheStatus = findViewById(R.id.tvCacheStatus);
        TextView tvCacheSize = findViewById(R.id.tvCacheSize);
        View btnClearCache = findViewById(R.id.btnClearCache);
        View btnSyncNow = findViewById(R.id.btnSyncNow);
        View btnRetrySync = findViewById(R.id.btnRetrySync);

        // Read the saved values
        String defaultPatientName = sharedPreferences.getString("default_patient_name", "");
        String defaultPatientContact = sharedPreferences.getString("default_patient_contact", "");
        String pharmacyName = sharedPreferences.getString("pharmacy_name", "");
        // The pharmacy phone and address are kept under "phone_number" and "address", the same
        // keys the save handler writes back.
        String pharmacyPhone = sharedPreferences.getString("phone_number", "");
        String pharmacyAddress = sharedPreferences.getString("address", "");

        // Set the values to UI elements
        etDefaultPatientName.setText(defaultPatientName);
        etDefaultPatientContact.setText(defaultPatientContact);
        etPharmacyName.setText(pharmacyName);
        etPharmacyPhone.setText(pharmacyPhone);
        etPharmacyAddress.setText(pharmacyAddress);

        // Load cache settings
        boolean cacheEnabled = sharedPreferences.getBoolean("cache_enabled", true);
        cbCacheEnabled.setChecked(cacheEnabled);

        boolean onlineSearchEnabled = sharedPreferences.getBoolean("enable_online_search", false);
        cbOnlineSearchEnabled.setChecked(onlineSearchEnabled);

        // Check if sync failed and show/hide retry button accordingly
        boolean syncFailed = sharedPreferences.getBoolean("sync_failed", false);
        // Retry is offered only while the stored flag says the last sync failed; the retry dialog
        // clears the flag and hides the button again.
        if (syncFailed) {
            btnRetrySync.setVisibility(View.VISIBLE);
        } else {
            btnRetrySync.setVisibility(View.GONE);
        }

        // Update cache status information
        long lastSyncTime = sharedPreferences.getLong("last_sync_time", 0);
        // Zero means no sync time is known: it is the read default and is also what the clear,
        // sync-now and retry actions write.
        if (lastSyncTime == 0) {
            tvCacheStatus.setText("Never synced");
        } else {
            long currentTime = System.currentTimeMillis();
            // Whole minutes since the last sync, truncated by integer division; e.g. 150 minutes
            // later shows "Synced 2 hours ago" because 150 / 60 is 2.
            long timeDiffMinutes = (currentTime - lastSyncTime) / (1000 * 60);

            if (timeDiffMinutes < 60) {
                tvCacheStatus.setText("Synced " + timeDiffMinutes + " minutes ago");
            } else {
                long timeDiffHours = timeDiffMinutes / 60;
                tvCacheStatus.setText("Synced " + timeDiffHours + " hours ago");
            }
        }

        // Second name for the size label, used by the listeners below; the label keeps
        // "Calculating..." until one of the cache dialogs sets it to "0 items".
        TextView finalTvCacheSize = tvCacheSize;
        finalTvCacheSize.setText("Calculating...");

        cbCacheEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved as soon as the box changes, not when the save button is
                // pressed.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("cache_enabled", isChecked);
                editor.apply();

                // Only unchecking asks about clearing; confirming changes the two labels and
                // writes no preference.
                if (!isChecked) {
                    // Show confirmation to clear cache if disabling
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("Clear Cache")
                            .setMessage("Do you want to clear the existing cache?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finalTvCacheSize.setText("0 items");
                                    tvCacheStatus.setText("Cache disabled");
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            }
        });

        // Online search toggle
        cbOnlineSearchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved immediately, like the cache toggle; the toast tells the user which data
                // source the new state means.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("enable_online_search", isChecked);
                editor.apply();

                if (isChecked) {
                    Toast.makeText(SettingsActivity.this,
                            "Online search enabled. Fresh results will be fetched from server.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this,
                            "Online search disabled. Only cached data will be used for faster performance.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clear cache button
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing changes until the user confirms; Cancel has no listener and only
                // dismisses the dialog.
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Clear Cache")
                        .setMessage("This will clear all cached data. The app will need to re-download data when you next use it.")
                        .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset the last sync time
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Writing 0 makes the status read "Never synced" the next time
                                // this screen is created.
                                editor.putLong("last_sync_time", 0);
                                editor.apply();

                                finalTvCacheSize.setText("0 items");
                                tvCacheStatus.setText("Cache cleared");
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });

        // Force sync button
        btnSyncNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set last sync time to 0 to force immediate sync
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Only the stored timestamp and the label change here; nothing in this class
                // starts a sync.
                editor.putLong("last_sync_time", 0);
                editor.apply();

                tvCacheStatus.setText("Syncing...");

                Toast.makeText(SettingsActivity.this,
                        "Sync will start when you return to the main screen",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Retry sync button
        btnRetrySync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Retry Sync")
                        .setMessage("Would you like to retry the failed sync? This will attempt to download all drug data again.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset sync status to force a new sync
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Both keys go into one apply, so the failure flag and the
                                // timestamp are cleared together.
                                editor.putBoolean("sync_failed", false);
                                editor.putLong("last_sync_time", 0);
                                editor.apply();

                                btnRetrySync.setVisibility(View.GONE);
                                tvCacheStatus.setText("Retry scheduled...");

                                Toast.makeText(SettingsActivity.this,
                                        "Sync will start when you return to the main screen",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });


        //set device
        String[] printers = { sharedPreferences.getString("printer","") };
        Spinner printSpinner= findViewById(R.id.spinner);
        ArrayAdapter printAdapter = new ArrayAdapter(SettingsActivity.this, android.R.layout.simple_spinner_item, printers);
        printAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printSpinner.setAdapter(printAdapter);
        printSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Set up the paper type spinner
        Spinner paperTypeSpinner = findViewById(R.id.paper_type);
        ArrayAdapter paperTypeAdapter = new ArrayAdapter(SettingsActivity.this, android.R.layout.simple_spinner_item, paper_type);
        paperTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paperTypeSpinner.setAdapter(paperTypeAdapter);
        // getPosition looks the saved string up in paper_type, so only an exact label match
        // selects an entry.
        paperTypeSpinner.setSelection(paperTypeAdapter.getPosition(papertype));
        // Changes are not acted on here; the save handler reads the spinner position instead, as
        // it does for paper size and spacing.
        paperTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Set up the paper size spinner
        Spinner paperSizeSpinner = findViewById(R.id.paper_size);
        ArrayAdapter paperSizeAdapter = new ArrayAdapter(SettingsActivity.this, android.R.layout.simple_spinner_item, paper_sizes);
        paperSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paperSizeSpinner.setAdapter(paperSizeAdapter);
        paperSizeSpinner.setSelection(paperSizeAdapter.getPosition(papersize));
        paperSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });//column space
        // Set up the space at top spinner
        Spinner spaceTop = findViewById(R.id.space_top);
        ArrayAdapter spaceTopAdapter = new ArrayAdapter(SettingsActivity.this, android.R.layout.simple_spinner_item, space);
        spaceTopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spaceTop.setAdapter(spaceTopAdapter);
        // The parsed number is turned back into text because the adapter holds strings; e.g. a
        // saved "12" selects position 11.
        spaceTop.setSelection(spaceTopAdapter.getPosition(String.valueOf(spaceAtTop)));
        spaceTop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        //template
        Spinner template = findViewById(R.id.template);
        ArrayAdapter templateAdapter = new ArrayAdapter(SettingsActivity.this, android.R.layout.simple_spinner_item, templates);
        templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        template.setAdapter(templateAdapter);
        String selectedTemplate =sharedPreferences.getString("template","dark");
        // Stored values are lowercase, so the first letter is capitalized to match a label; e.g.
        // "light" becomes "Light" at position 1. The save handler writes only "dark" or "light",
        // so a value saved from this screen is never empty.
        String capitalizedString = Character.toUpperCase(selectedTemplate.charAt(0)) + selectedTemplate.substring(1);
        int templatePosition = templateAdapter.getPosition(capitalizedString);
        template.setSelection(templatePosition);


        //border
        CheckBox borderCheckBox = findViewById(R.id.border_checkbox);
        boolean isBorderEnabled = sharedPreferences.getBoolean("border", false); // Default to unchecked
        borderCheckBox.setChecked(isBorderEnabled);
        borderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fetches the preferences file by the same name as the outer variable, so both
                // refer to one store; the state is saved at once, not on save.
                SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("border", isChecked); // Save checkbox state
                editor.apply();
            }
        });

        // fonts
        sharedPreferences.getString("font_weight", "default_font_weight");
        // Until a font has been saved this is a placeholder that matches no family, so
        // loadFontWeights falls to its default case and offers only "Regular".
        String selectedFontFamily = sharedPreferences.getString("font_name", "default_font_family");

        Spinner fontFamilySpinner = findViewById(R.id.font_family);

        ArrayAdapter<String> fontFamilyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontNames);
        fontFamilyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontFamilySpinner.setAdapter(fontFamilyAdapter);


        // Set default font family from shared preferences
        int defaultFontNameIndex = fontFamilyAdapter.getPosition(selectedFontFamily);
        fontFamilySpinner.setSelection(defaultFontNameIndex);

        // Fills the weight spinner for the saved family before the family listener is attached.
        loadFontWeights(selectedFontFamily);

        fontFamilySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each family change rebuilds the weight list, and loadFontWeights then reselects
                // the saved weight, not the one shown before the change.
                selectedFontName = (String) parent.getItemAtPosition(position);

                loadFontWeights(selectedFontName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Initialize views
        textView = findViewById(R.id.textView);
        mySpinner = findViewById(R.id.mySpinner);

        // Create an array of spinner options
        String[] spinnerValues = new String[]{"Text", "Symbols"};

        // Create an ArrayAdapter to populate the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mySpinner.setAdapter(adapter);
        // Restores the saved choice, using "Text" when none has been saved.
        mySpinner.setSelection(adapter.getPosition(sharedPreferences.getString("option", "Text")));

        // Set initial text
        textView.setText("Select Text or Symbols");

        // Set listener to handle selection changes
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes spinnerValues directly because the adapter was built from that
                // same array; only the label changes, and nothing is stored until save.
                String selectedOption = spinnerValues[position];

                // Display selected option
                textView.setText("Selected: " + selectedOption);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Leave empty if no actions are needed
            }
        });

        //save setting edits
        TextView saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up, by id, the same spinner views that the outer code set up.
                Spinner fontWeightSpinner = findViewById(R.id.font);
                Spinner paperSizeSpinner = findViewById(R.id.paper_size);
                String fontWeight = (String) fontWeightSpinner.getSelectedItem();

                String fontFamily = (String) fontFamilySpinner.getSelectedItem();
                // Derived at save time so the file name is always stored beside the family and
                // weight it came from; e.g. Work Sans with SemiBold gives
                // "work_sans_semibold.ttf".
                String fullFileName= fontFileName(fontFamily,fontWeight);
                String  selectedValue = mySpinner.getSelectedItem().toString();
                String defaultPatientName = etDefaultPatientName.getText().toString();
                String defaultPatientContact = etDefaultPatientContact.getText().toString();
                String pharmacyName = etPharmacyName.getText().toString();
                String pharmacyPhone = etPharmacyPhone.getText().toString();
                String pharmacyAddress = etPharmacyAddress.getText().toString();

                // Access the preferences for the current app
                SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Positions index the same arrays the adapters were built from, so the stored text
                // equals the label shown.
                editor.putString("paper_type", paper_type[paperTypeSpinner.getSelectedItemPosition()]);
                editor.putString("paper_size", paper_sizes[paperSizeSpinner.getSelectedItemPosition()]);
                editor.putString("space", space[spaceTop.getSelectedItemPosition()]);
                // Stored lowercase; onCreate capitalizes it again to reselect the label.
                editor.putString("template", templates[template.getSelectedItemPosition()].toLowerCase());
                editor.putString("font_weight",fontWeight);
                editor.putString("font_name", fontFamily);
                editor.putString("font", fullFileName);
                editor.putString("option",selectedValue);

                // Save default pharmacy information
                editor.putString("default_patient_name", defaultPatientName);
                editor.putString("default_patient_contact", defaultPatientContact);
                editor.putString("pharmacy_name", pharmacyName);
                editor.putString("phone_number", pharmacyPhone);
                editor.putString("address", pharmacyAddress);

                // apply writes in the background, and every key put above is committed in this one
                // batch.
                editor.apply();
                // Show success message
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Success")
                        .setMessage("Settings updated successfully")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // The button needs no action of its own; the dialog closes when it is
                            // pressed.
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();


            }
        });




    }
    // Function to load font weights based on selected font
    private void loadFontWeights(String fontName) {
        // Builds the weight list for fontName from the hard-coded cases below, each in
        // alphabetical order. It then replaces the weight spinner's adapter with that list and
        // selects the weight saved under "font_weight".
        List<String> fontWeightsList = new ArrayList<>();

        // Names must match fontNames exactly; any other name, including the unsaved placeholder
        // from onCreate, reaches the default case.
        switch (fontName) {

            case "Open Sans":

                fontWeightsList.add("Bold");
                fontWeightsList.add("BoldItalic");
                fontWeightsList.add("ExtraBold");
                fontWeightsList.add("ExtraBoldItalic");
                fontWeightsList.add("Italic");
                fontWeightsList.add("Light");
                fontWeightsList.add("LightItalic");
                fontWeightsList.add("Regular");
                fontWeightsList.add("SemiBold");
                fontWeightsList.add("SemiBoldItalic");

                break;
            case "Lato":

                fontWeightsList.add("Black");
                fontWeightsList.add("BlackItalic");
                fontWeightsList.add("Bold");
                fontWeightsList.add("BoldItalic");
                fontWeightsList.add("Italic");
                fontWeightsList.add("Light");
                fontWeightsList.add("LightItalic");
                fontWeightsList.add("Regular");
                fontWeightsList.add("Thin");
                fontWeightsList.add("ThinItalic");

                break;
            case "Roboto":

                fontWeightsList.add("Black");
                fontWeightsList.add("BlackItalic");
                fontWeightsList.add("Bold");
                fontWeightsList.add("BoldItalic");
                fontWeightsList.add("Italic");
                fontWeightsList.add("Light");
                fontWeightsList.add("LightItalic");
                fontWeightsList.add("Medium");
                fontWeightsList.add("MediumItalic");
                fontWeightsList.add("Regular");
                fontWeightsList.add("Thin");
                fontWeightsList.add("ThinItalic");

                break;
            case "Nunito":

                fontWeightsList.add("Black");
                fontWeightsList.add("BlackItalic");
                fontWeightsList.add("Bold");
                fontWeightsList.add("BoldItalic");
                fontWeightsList.add("ExtraBold");
                fontWeightsList.add("ExtraBoldItalic");
                fontWeightsList.add("ExtraLight");
                fontWeightsList.add("ExtraLightItalic");
                fontWeightsList.add("Italic");
                fontWeightsList.add("Light");
                fontWeightsList.add("LightItalic");
                fontWeightsList.add("Regular");
                fontWeightsList.add("SemiBold");
                fontWeightsList.add("SemiBoldItalic");

                break;
            case "Poppins":

                fontWeightsList.add("Black");
                fontWeightsList.add("BlackItalic");
                fontWeightsList.add("Bold");
                fontWeightsList.add("BoldItalic");
                fontWeightsList.add("ExtraBold");
                fontWeightsList.add("ExtraBoldItalic");
                fontWeightsList.add("ExtraLight");
                fontWeightsList.add("ExtraLightItalic");
                fontWeightsList.add("Italic");
                fontWeightsList.add("Light");
                fontWeightsList.add("LightItalic");
                fontWeightsList.add("Medium");
                fontWeightsList.add("MediumItalic");
                fontWeightsList.add("Regular");
                fontWeightsList.add("SemiBold");
                fontWeightsList.add("SemiBoldItalic");

                break;
            case "Inter":

                fontWeightsList.add("Black");
                fontWeightsList.add("BlackItalic");
                fontWeightsList.add("Bold");
                fontWeightsList.add("BoldItalic");
                fontWeightsList.add("ExtraBold");
                fontWeightsList.add("ExtraBoldItalic");
                fontWeightsList.add("ExtraLight");
                fontWeightsList.add("ExtraLightItalic");
                fontWeightsList.add("Italic");
                fontWeightsList.add("Light");
                fontWeightsList.add("LightItalic");
                fontWeightsList.add("Medium");
                fontWeightsList.add("MediumItalic");
                fontWeightsList.add("Regular");
                fontWeightsList.add("SemiBold");
                fontWeightsList.add("SemiBoldItalic");
                fontWeightsList.add("Thin");
                fontWeightsList.add("ThinItalic");

                break;
            case "Work Sans":

                fontWeightsList.add("Black");
                fontWeightsList.add("Bold");
                fontWeightsList.add("ExtraBold");
                fontWeightsList.add("ExtraLight");
                fontWeightsList.add("Light");
                fontWeightsList.add("Medium");
                fontWeightsList.add("Regular");
                fontWeightsList.add("SemiBold");

                break;
            default:
                // Use Regular for other fonts
                fontWeightsList.add("Regular");
                break;
        }


        // Create a new ArrayAdapter with the updated list of font weights
        ArrayAdapter<String> fontWeightAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fontWeightsList);
        fontWeightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter replaces the old one on each call, so weights from the previous family do
        // not linger.
        fontWeightSpinner.setAdapter(fontWeightAdapter);

        // Determine the default font weight index from shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // Read fresh on each call, so the selection follows the last saved weight, or "Regular"
        // when none has been saved.
        String defaultFontWeight = sharedPreferences.getString("font_weight", "Regular");

        // Set the default value for the font_weight spinner
        int defaultIndex = fontWeightsList.indexOf(defaultFontWeight);
        fontWeightSpinner.setSelection(defaultIndex);
    }

    private  String fontFileName(String fontFamily, String fontWeight) {
        String fullFileName;
        // e.g. "Open Sans" becomes "open_sans"; replaceAll takes a regular expression, in which a
        // single space matches itself.
        String fileName= fontFamily.toLowerCase().replaceAll(" ","_");

        // Weights with no case here, such as "SemiBold" or "ExtraBold", fall to default, which
        // names the file after the weight in the same way, e.g. "_semibold.ttf".
        switch(fontWeight){
            // Each explicit case gives the same name the default formula would; e.g. "BlackItalic"
            // yields "_blackitalic.ttf" either way.
            case "Black":
                fullFileName=fileName+"_black.ttf";
                break;
            case "BlackItalic":
                fullFileName=fileName+"_blackitalic.ttf";
                break;

            case "Bold":
                fullFileName=fileName+"_bold.ttf";
                break;
            case "BoldItalic":
                fullFileName=fileName+"_bolditalic.ttf";
                break;
            case "Italic":
                fullFileName=fileName+"_italic.ttf";
                break;

            case "Light":
                fullFileName=fileName+"_light.ttf";
                break;
            case "LightItalic":
                fullFileName=fileName+"_lightitalic.ttf";
                break;
            case "Medium":
                fullFileName=fileName+"_medium.ttf";
                break;

            case "MediumItalic":
                fullFileName=fileName+"_mediumitalic.ttf";
                break;

            case "Regular":
                fullFileName=fileName+"_regular.ttf";
                break;
            case "Thin":
                fullFileName=fileName+"_thin.ttf";
                break;
            case "ThinItalic":
                fullFileName=fileName+"_thinitalic.ttf";
                break;
            case "HairlineItalic":
                fullFileName=fileName+"_hairlineitalic.ttf";
                break;
            default:
                // e.g. "Work Sans" with "ExtraLight" gives "work_sans_extralight.ttf".
                fullFileName=fileName+"_"+fontWeight.toLowerCase()+".ttf";
                break;
        }
        return fullFileName;
    }

}
