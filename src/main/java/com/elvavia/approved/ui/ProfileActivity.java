/*
 * Reads the stored token once and uses it to load the profile as soon as the screen opens, filling
 * the form from the reply. The save button sends the five edited fields with that same token, then
 * refills the form from whatever the reply returns. Each request shows the progress overlay until
 * its reply arrives. Every failure, whether load or save, goes through showFailure and ends in a
 * toast.
 */
package com.elvavia.approved.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.elvavia.approved.R;
import com.elvavia.approved.response.ProfileResponse;
import com.elvavia.approved.utils.TokenManager;
import com.elvavia.approved.viewmodels.ProfileViewModel;

/**
 * Shows the signed-in user's profile from the server and saves the edited fields back.
 */
public class ProfileActivity extends AppCompatActivity {

    private TextView emailTxt;
    private EditText firstname, lastname, name, address, phoneNumber;
    private LinearLayout progressBar;
    private ProfileViewModel profileViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setTitle("Profile");

        emailTxt = findViewById(R.id.emailTxt);
        firstname = findViewById(R.id.firstname);
        lastname = findViewById(R.id.lastname);
        name = findViewById(R.id.name);
        address = findViewById(R.id.address);
        phoneNumber = findViewById(R.id.phone_number);
        progressBar = findViewById(R.id.progressBar);
        profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        // The token is read once here and captured by the save button's handler, so a session
        // change made while this screen is open is not picked up.
        String token = TokenManager.getToken(this);
        progressBar.setVisibility(View.VISIBLE);
        profileViewModel.getProfileResponseLiveData(token).observe(this, response -> {
            progressBar.setVisibility(View.GONE);
            // The form is filled only when the reply exists, is marked successful and carries
            // data. Every other case goes to showFailure, which tells a null reply apart from a
            // refusal.
            if (response != null && response.getSuccess() && response.getData() != null) {
                showProfile(response.getData());
            } else {
                showFailure(response);
            }
        });

        // Each tap starts a new update request, observes its reply, and shows the progress overlay
        // again until that reply arrives.
        findViewById(R.id.saveButton).setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            // The arguments follow updateProfile's order: name, address and phone, then first name
            // and last name. Each one is trimmed first.
            profileViewModel.updateProfile(token, name.getText().toString().trim(),
                    address.getText().toString().trim(), phoneNumber.getText().toString().trim(),
                    firstname.getText().toString().trim(), lastname.getText().toString().trim())
                    .observe(this, response -> {
                        progressBar.setVisibility(View.GONE);
                        if (response != null && response.getSuccess()) {
                            // A successful reply without data still counts as saved. The form
                            // keeps what was typed, and only the toast appears.
                            if (response.getData() != null) {
                                showProfile(response.getData());
                            }
                            Toast.makeText(this, response.getMessage() != null ? response.getMessage() : "Profile updated", Toast.LENGTH_LONG).show();
                        } else {
                            showFailure(response);
                        }
                    });
        });
    }

    /**
     * The email goes to a TextView rather than an EditText, so it is shown but never sent back by
     * the save button.
     */
    private void showProfile(ProfileResponse.Data profile) {
        emailTxt.setText(profile.getEmail());
        firstname.setText(profile.getFirstname());
        lastname.setText(profile.getLastname());
        name.setText(profile.getName());
        address.setText(profile.getAddress());
        phoneNumber.setText(profile.getPhoneNumber());
    }

    // A null response means the server was not reached; an empty one carries no message.
    private void showFailure(ProfileResponse response) {
        // For example, a reply with a null message gives "Could not load the profile.", even when
        // that reply came from a failed save.
        String message = response == null ? "Network error. Please check your connection and try again."
                : response.getMessage() != null ? response.getMessage() : "Could not load the profile.";
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
