/*
 * Collects a patient name, phone number, a comma-separated medicine list and a refill frequency in
 * a titleless dialog, then submits them through a RefillScheduleViewModel taken from the hosting
 * activity. onCreate wires the views, view model, spinner and buttons, then prefills name and
 * phone from SharedPreferences and the medicines from the list given to the constructor. On
 * Schedule, scheduleRefill validates the fields, normalizes the phone to a +-prefixed form, splits
 * the medicines and observes one reply. Success stores name and phone back as defaults, shows an
 * alert, notifies the listener and dismisses. Failure shows an error alert, notifies the listener
 * and keeps the dialog open for a retry. The context must be a FragmentActivity, since it is cast
 * both for the view model and as the observer's owner.
 */
package com.elvavia.approved.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import com.elvavia.approved.R;
import com.elvavia.approved.response.RefillScheduleResponse;
import com.elvavia.approved.viewmodels.RefillScheduleViewModel;

import java.util.ArrayList;
import java.util.List;

public class RefillScheduleDialog extends Dialog {
    private static final String TAG = "RefillScheduleDialog";
    
    // UI Components
    private EditText etPatientName;
    private EditText etPhoneNumber;
    private EditText etMedicines;
    private Spinner spinnerFrequency;
    private Button btnCancel;
    private Button btnSchedule;
    
    // ViewModel
    private RefillScheduleViewModel refillScheduleViewModel;
    
    // Context
    private Context context;
    
    // Callback interface
    public interface OnRefillScheduledListener {
        void onRefillScheduled(boolean success, String message);
    }
    
    /**
     * May be null; each use below is guarded, so a null listener just skips the callback.
     */
    private OnRefillScheduledListener onRefillScheduledListener;
    /**
     * Never null after either constructor; an empty list means no medicines are prefilled.
     */
    private List<String> selectedDrugs;
    
    public RefillScheduleDialog(@NonNull Context context, OnRefillScheduledListener listener) {
        super(context);
        this.context = context;
        this.onRefillScheduledListener = listener;
        this.selectedDrugs = new ArrayList<>();
    }
    
    /**
     * A null list becomes an empty one; a given list is kept by reference and only read once, in
     * onCreate.
     */
    public RefillScheduleDialog(@NonNull Context context, OnRefillScheduledListener listener, List<String> selectedDrugs) {
        super(context);
        this.context = context;
        this.onRefillScheduledListener = listener;
        this.selectedDrugs = selectedDrugs != null ? selectedDrugs : new ArrayList<>();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_refill_schedule);
        
        // Must run first, because every later setup step dereferences the view fields it assigns.
        initializeViews();
        setupViewModels();
        setupFrequencySpinner();
        setupButtonListeners();
        loadDefaultValues();
        
        // Pre-fill medicines if any are selected
        if (selectedDrugs != null && !selectedDrugs.isEmpty()) {
            // Joins with ", ", so ["A", "B"] shows as "A, B", which parseMedicines later splits
            // back into ["A", "B"].
            String medicinesText = String.join(", ", selectedDrugs);
            etMedicines.setText(medicinesText);
        }
    }
    
    private void initializeViews() {
        etPatientName = findViewById(R.id.etPatientName);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        etMedicines = findViewById(R.id.etMedicines);
        spinnerFrequency = findViewById(R.id.spinnerFrequency);
        btnCancel = findViewById(R.id.btnCancel);
        btnSchedule = findViewById(R.id.btnSchedule);
    }
    
    private void setupViewModels() {
        // Throws ClassCastException if the dialog was built with a context that is not a
        // FragmentActivity; the view model is scoped to the activity, not to the dialog.
        refillScheduleViewModel = ViewModelProviders.of((FragmentActivity) context)
                .get(RefillScheduleViewModel.class);
    }
    
    private void setupFrequencySpinner() {
        // The chosen string is sent to the API verbatim as the frequency, and "Daily" is
        // preselected because it sits at index 0.
        String[] frequencies = {"Daily", "Weekly", "Monthly", "Bi-weekly"};
        ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, frequencies);
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrequency.setAdapter(frequencyAdapter);
    }
    
    private void setupButtonListeners() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleRefill();
            }
        });
    }
    
    private void loadDefaultValues() {
        // Load saved patient name and phone if available
        SharedPreferences prefs = context.getSharedPreferences(context.getResources()
                .getString(R.string.app_name), Context.MODE_PRIVATE);
        // These keys are the same ones savePatientInfo writes; a missing key yields "", which
        // leaves the field blank.
        String savedPatientName = prefs.getString("default_patient_name", "");
        String savedPhoneNumber = prefs.getString("default_patient_contact", "");
        
        if (!TextUtils.isEmpty(savedPatientName)) {
            etPatientName.setText(savedPatientName);
        }
        if (!TextUtils.isEmpty(savedPhoneNumber)) {
            etPhoneNumber.setText(savedPhoneNumber);
        }
    }
    
    /**
     * Fields are checked in order (name, phone, medicines), and the first empty one shows a toast
     * and returns before the button is disabled or any request is made.
     */
    private void scheduleRefill() {
        String patientName = etPatientName.getText().toString().trim();
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        String medicines = etMedicines.getText().toString().trim();
        // The adapter always holds four items, so a selection exists here.
        String frequency = spinnerFrequency.getSelectedItem().toString();
        
        if (TextUtils.isEmpty(patientName)) {
            Toast.makeText(context, "Please enter patient name", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(context, "Please enter phone number", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (TextUtils.isEmpty(medicines)) {
            Toast.makeText(context, "Please enter medicines", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Format phone number
        String formattedPhone = formatPhoneNumber(phoneNumber);
        
        // Parse medicines from comma-separated string
        List<String> medicinesList = parseMedicines(medicines);
        
        // Fixed pharmacy ID
        String pharmacyIdString = "686ba3cb7c2b240019a96164";
        
        // Log the request details; the patient's name, phone and medicines are kept out of the log
        Log.d(TAG, "=== SCHEDULING REFILL ===");
        Log.d(TAG, "Patient Name: [HIDDEN]");
        Log.d(TAG, "Phone Number: [HIDDEN]");
        Log.d(TAG, "Frequency: " + frequency);
        Log.d(TAG, "Medicines: [HIDDEN]");
        Log.d(TAG, "Pharmacy ID: " + pharmacyIdString);
        Log.d(TAG, "API Endpoint: refill/schedule");
        Log.d(TAG, "Request Payload: {\"PhoneNumber\":\"[HIDDEN]\",\"Frequency\":\"" + frequency + "\",\"Medicines\":[HIDDEN],\"PharmacyId\":\"" + pharmacyIdString + "\",\"PatientName\":\"[HIDDEN]\"}");
        
        // Disable button and show loading
        btnSchedule.setEnabled(false);
        // The button stays disabled until a reply arrives, which blocks duplicate submissions
        // while the request runs.
        btnSchedule.setText("Scheduling...");
        
        // Call the API; the observer takes the one reply and removes itself, and a reply that
        // comes after the dialog was closed is dropped
        LiveData<RefillScheduleResponse> reply = refillScheduleViewModel.scheduleRefill(formattedPhone, frequency, medicinesList, pharmacyIdString, patientName);
        reply.observe((FragmentActivity) context, response -> {
                    // Removing the observers first means a later emission on the same LiveData
                    // cannot run this handler a second time.
                    reply.removeObservers((FragmentActivity) context);
                    // The button is not restored on this path because the dialog is already gone.
                    if (!isShowing()) {
                        return;
                    }
                    // Re-enable button
                    btnSchedule.setEnabled(true);
                    btnSchedule.setText("Schedule");
                    
                    // Success needs both a response and its data; the message shown and passed on
                    // may still be null.
                    if (response != null && response.getData() != null) {
                        Log.d(TAG, "Refill scheduled successfully");
                        Log.d(TAG, "Schedule ID: " + response.getData().getId());
                        Log.d(TAG, "Status: " + response.getData().getStatus());
                        
                        // Save patient info for future use
                        savePatientInfo(patientName, formattedPhone);
                        
                        // Show success dialog
                        showSuccessDialog(response.getMessage());
                        
                        // Notify callback
                        if (onRefillScheduledListener != null) {
                            onRefillScheduledListener.onRefillScheduled(true, response.getMessage());
                        }
                        
                        // Dismiss dialog
                        dismiss();
                    } else {
                        // The dialog stays open with the button re-enabled, so the user can
                        // correct the input and retry.
                        Log.e(TAG, "Failed to schedule refill");
                        String errorMsg = "Failed to schedule refill.";
                        if (response != null && response.getMessage() != null) {
                            // With a server message "X", the text becomes "Failed to schedule
                            // refill.\n\nX".
                            errorMsg += "\n\n" + response.getMessage();
                        }
                        showErrorDialog(errorMsg);
                        
                        // Notify callback
                        if (onRefillScheduledListener != null) {
                            onRefillScheduledListener.onRefillScheduled(false, errorMsg);
                        }
                    }
                });
    }
    
    /**
     * Strips everything except digits and '+', then prefixes "+233" unless a '+' or "233" prefix
     * is already present. Examples: "024 123 4567" gives "+233241234567", "241234567" gives
     * "+233241234567", "233241234567" gives "+233241234567", and "+44 20 7946" gives "+44207946".
     */
    private String formatPhoneNumber(String phoneNumber) {
        // Empty or null input comes back unchanged, although scheduleRefill never passes an empty
        // value.
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        
        // Remove any non-digit characters except +
        phoneNumber = phoneNumber.replaceAll("[^\\d+]", "");
        
        // If it starts with +, leave it as is
        if (phoneNumber.startsWith("+")) {
            return phoneNumber;
        }
        
        // If it starts with 0, replace with +233 (Ghana country code)
        if (phoneNumber.startsWith("0")) {
            // The leading 0 is dropped, so "0241234567" becomes "+233241234567".
            phoneNumber = "+233" + phoneNumber.substring(1);
        } else if (!phoneNumber.startsWith("233")) {
            phoneNumber = "+233" + phoneNumber;
        } else {
            phoneNumber = "+" + phoneNumber;
        }
        
        return phoneNumber;
    }
    
    /**
     * Blank pieces are dropped, so "A, ,B," yields ["A", "B"], and empty input yields an empty
     * list.
     */
    private List<String> parseMedicines(String medicinesText) {
        if (TextUtils.isEmpty(medicinesText)) {
            return new ArrayList<>();
        }
        
        // Split by comma and trim whitespace
        String[] medicinesArray = medicinesText.split(",");
        List<String> medicinesList = new ArrayList<>();
        
        for (String medicine : medicinesArray) {
            String trimmedMedicine = medicine.trim();
            if (!TextUtils.isEmpty(trimmedMedicine)) {
                medicinesList.add(trimmedMedicine);
            }
        }
        
        return medicinesList;
    }
    
    /**
     * Overwrites the previous defaults; apply() writes in the background without blocking the
     * reply handler.
     */
    private void savePatientInfo(String patientName, String phoneNumber) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources()
                .getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("default_patient_name", patientName);
        editor.putString("default_patient_contact", phoneNumber);
        editor.apply();
    }
    
    /**
     * The alert is built on the activity context, so it stays visible after this dialog is
     * dismissed.
     */
    private void showSuccessDialog(String message) {
        new AlertDialog.Builder(context)
                .setTitle("Refill Scheduled")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
    
    private void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("OK", null)
                .show();
    }
}
