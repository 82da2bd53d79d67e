/*
 * A DialogFragment that collects an SMS reminder schedule for a label: patient name and phone, a
 * time from a 15-minute slot list, a yyyy-MM-dd date, a frequency and a number of days. The
 * three-argument constructor keeps the values and mirrors them into the arguments. When the
 * fragment is recreated through the empty constructor, onCreateDialog rebuilds them from those
 * arguments. Schedule runs validateInputs, then scheduleSms, which builds an SmsScheduleRequest,
 * shows a non-cancelable loading dialog and observes a fragment-scoped SmsViewModel. Success
 * toasts, notifies the listener and dismisses; failure toasts and stays open. The listener is not
 * kept in the arguments, so after recreation it is null until set again.
 */
package com.elvavia.approved.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.elvavia.approved.R;
import com.elvavia.approved.models.Label;
import com.elvavia.approved.models.SmsScheduleRequest;
import com.elvavia.approved.viewmodels.SmsViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SMS Schedule Dialog
 */
public class SmsScheduleDialog extends DialogFragment {
    
    /**
     * Only the title is mirrored into the arguments, so a restored label carries nothing but its
     * title.
     */
    private Label label;
    private String patientName;
    private String patientPhone;
    private OnSmsScheduledListener listener;
    
    public interface OnSmsScheduledListener {
        void onSmsScheduled(boolean success, String message);
    }
    
    /**
     * Used by the fragment manager when it recreates the dialog (after a rotation or a process
     * restore); the fields come back from the arguments the other constructor set.
     */
    public SmsScheduleDialog() {
    }

    /**
     * Requires a non-null label, because its title is read here to fill the arguments.
     */
    public SmsScheduleDialog(Label label, String patientName, String patientPhone) {
        this.label = label;
        this.patientName = patientName;
        this.patientPhone = patientPhone;
        Bundle args = new Bundle();
        args.putString("label_title", label.getTitle());
        args.putString("patient_name", patientName);
        args.putString("patient_phone", patientPhone);
        setArguments(args);
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null label means the fragment came through the empty constructor, so the fields are
        // read back from the arguments under the same keys used above.
        if (label == null) {
            label = new Label();
            label.setTitle(requireArguments().getString("label_title"));
            patientName = requireArguments().getString("patient_name");
            patientPhone = requireArguments().getString("patient_phone");
        }
        
        // Inflate the dialog layout
        View view = getLayoutInflater().inflate(R.layout.dialog_sms_schedule, null);
        
        // Initialize views
        EditText etPatientName = view.findViewById(R.id.etPatientName);
        EditText etPatientPhone = view.findViewById(R.id.etPatientPhone);
        Spinner spinnerTime = view.findViewById(R.id.spinnerTime);
        EditText etScheduleDate = view.findViewById(R.id.etScheduleDate);
        Button btnDatePicker = view.findViewById(R.id.btnDatePicker);
        Spinner spinnerFrequency = view.findViewById(R.id.spinnerFrequency);
        EditText etNumberOfDays = view.findViewById(R.id.etNumberOfDays);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        Button btnSchedule = view.findViewById(R.id.btnSchedule);
        
        // Set default values
        etPatientName.setText(patientName);
        etPatientPhone.setText(patientPhone);
        
        // Set up time spinner with smart defaults
        List<String> timeOptions = generateTimeOptions();
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, timeOptions);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTime.setAdapter(timeAdapter);
        
        // Set default time (current time + 1 hour, rounded down to 15 minutes)
        String defaultTime = getDefaultTime();
        // indexOf returns -1 when the default is not in the list, and the spinner then stays on
        // "00:00".
        int defaultTimeIndex = timeOptions.indexOf(defaultTime);
        if (defaultTimeIndex >= 0) {
            spinnerTime.setSelection(defaultTimeIndex);
        }
        
        // Set default date in yyyy-MM-dd format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String defaultDate = dateFormat.format(new Date());
        etScheduleDate.setText(defaultDate);
        
        // Set up date picker functionality - store as yyyy-MM-dd format
        Calendar calendar = Calendar.getInstance();
        btnDatePicker.setOnClickListener(v -> {
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    (datePicker, year, month, dayOfMonth) -> {
                        // Store as yyyy-MM-dd format (same as default)
                        String selectedDate = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        etScheduleDate.setText(selectedDate);
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        });
        
        // Set up frequency spinner
        String[] frequencies = {"Daily", "Weekly", "6-Hourly", "8-Hourly", "4-Hourly", "12-Hourly"};
        ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, frequencies);
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrequency.setAdapter(frequencyAdapter);
        
        // Set default value
        etNumberOfDays.setText("5");
        
        // Set up button listeners
        btnCancel.setOnClickListener(v -> dismiss());
        
        btnSchedule.setOnClickListener(v -> {
            // parseInt below cannot throw, because validateInputs has already parsed the same
            // text; name and phone are passed untrimmed.
            if (validateInputs(etPatientName, etPatientPhone, spinnerTime, etScheduleDate, etNumberOfDays)) {
                scheduleSms(etPatientName.getText().toString(),
                           etPatientPhone.getText().toString(),
                           spinnerTime.getSelectedItem().toString(),
                           etScheduleDate.getText().toString(),
                           spinnerFrequency.getSelectedItem().toString(),
                           Integer.parseInt(etNumberOfDays.getText().toString()));
            }
        });
        
        builder.setView(view);
        return builder.create();
    }
    
    /**
     * Stops at the first failing check, putting the error on that field or showing a toast for the
     * time. isEmpty does not trim, so a days value of " " passes the empty check and is then
     * reported as an invalid number format.
     */
    private boolean validateInputs(EditText etPatientName, EditText etPatientPhone, 
                                  Spinner spinnerTime, EditText etScheduleDate, EditText etNumberOfDays) {
        if (TextUtils.isEmpty(etPatientName.getText())) {
            etPatientName.setError("Patient name is required");
            return false;
        }
        
        if (TextUtils.isEmpty(etPatientPhone.getText())) {
            etPatientPhone.setError("Patient phone is required");
            return false;
        }
        
        if (spinnerTime.getSelectedItem() == null) {
            Toast.makeText(getActivity(), "Please select a time", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (TextUtils.isEmpty(etScheduleDate.getText())) {
            etScheduleDate.setError("Schedule date is required");
            return false;
        }
        
        if (TextUtils.isEmpty(etNumberOfDays.getText())) {
            etNumberOfDays.setError("Number of days is required");
            return false;
        }
        
        try {
            int days = Integer.parseInt(etNumberOfDays.getText().toString());
            // "0" and "-3" are rejected here; "abc", or a value past the int range, throws and
            // lands in the catch.
            if (days <= 0) {
                etNumberOfDays.setError("Number of days must be greater than 0");
                return false;
            }
        } catch (NumberFormatException e) {
            etNumberOfDays.setError("Invalid number format");
            return false;
        }
        
        return true;
    }
    
    private void scheduleSms(String patientName, String patientPhone, String time, 
                           String scheduleDate, String frequency, int numberOfDays) {
        
        // Create the SMS schedule request
        SmsScheduleRequest request = new SmsScheduleRequest(
            patientName,
            patientPhone,
            label.getTitle(), // label title
            "667bf71930e898001aed13b8", // pharmacyId
            time,
            scheduleDate,
            frequency,
            numberOfDays
        );
        
        // Show loading dialog
        AlertDialog loadingDialog = new AlertDialog.Builder(getActivity())
                .setMessage("Scheduling SMS...")
                .setCancelable(false)
                .create();
        // The dialog is not cancelable, so only the reply handler below can close it.
        loadingDialog.show();
        
        // Call the SMS schedule API
        SmsViewModel smsViewModel = ViewModelProviders.of(this).get(SmsViewModel.class);
        smsViewModel.scheduleSms(request).observe(this, response -> {
            loadingDialog.dismiss();
            
            // Success needs a non-null response whose success flag is set; a null response goes to
            // the error branch.
            if (response != null && response.getSuccess()) {
                // Success
                Toast.makeText(getActivity(), "SMS scheduled successfully!", Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onSmsScheduled(true, response.getMessage());
                }
                dismiss();
            } else {
                // Error
                String errorMessage = response != null ? response.getMessage() : "Failed to schedule SMS";
                Toast.makeText(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onSmsScheduled(false, errorMessage);
                }
            }
        });
    }
    
    /**
     * Call again after the fragment is recreated, because the listener does not survive through
     * the arguments.
     */
    public void setOnSmsScheduledListener(OnSmsScheduledListener listener) {
        this.listener = listener;
    }
    
    /**
     * Generate time options in 15-minute intervals
     */
    private List<String> generateTimeOptions() {
        // Four quarter-hours for each of 24 hours make 96 "HH:mm" strings, in the same format
        // getDefaultTime returns.
        List<String> timeOptions = new ArrayList<>();
        
        for (int hour = 0; hour < 24; hour++) {
            for (int minute = 0; minute < 60; minute += 15) {
                String time = String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
                timeOptions.add(time);
            }
        }
        
        return timeOptions;
    }
    
    /**
     * Get default time (current time + 1 hour, rounded down to 15 minutes)
     */
    private String getDefaultTime() {
        // Example: at 10:52, adding an hour gives 11:52, and 52 / 15 = 3 becomes minute 45, so the
        // result is "11:45". At 23:10 the hour wraps to 00:10, giving "00:00".
        Calendar calendar = Calendar.getInstance();
        
        // Add 1 hour
        calendar.add(Calendar.HOUR, 1);
        
        // Round down to 15 minutes
        int minute = calendar.get(Calendar.MINUTE);
        int roundedMinute = (minute / 15) * 15;
        
        // Handle case where rounding might push to next hour
        if (roundedMinute == 60) {
            roundedMinute = 0;
            calendar.add(Calendar.HOUR, 1);
        }
        
        // HOUR_OF_DAY gives 0 to 23, which matches the 24-hour slots in generateTimeOptions.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        
        // Uses the same pattern and locale as generateTimeOptions, so the result can be found with
        // indexOf.
        return String.format(Locale.getDefault(), "%02d:%02d", hour, roundedMinute);
    }
}
