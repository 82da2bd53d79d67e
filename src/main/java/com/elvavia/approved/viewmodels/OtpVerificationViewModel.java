package com.elvavia.approved.viewmodels;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.elvavia.approved.repositories.OtpVerificationRepository;
import com.elvavia.approved.response.OtpVerificationResponse;

/**
 * The repository is created once per ViewModel and shared by verifyOtp and resendOtp.
 */
public class OtpVerificationViewModel extends ViewModel {

    private static final String TAG = "OtpVerificationViewModel";
    private OtpVerificationRepository otpVerificationRepository;

    public OtpVerificationViewModel() {
        otpVerificationRepository = new OtpVerificationRepository();
    }

    /**
     * Verify OTP
     *
     * @param email Email address
     * @param otp OTP code
     * @return LiveData containing the OTP verification response
     */
    public LiveData<OtpVerificationResponse> verifyOtp(String email, String otp) {
        // The email is written to the debug log; the OTP itself is not.
        Log.d(TAG, "ViewModel: Verifying OTP for email: " + email);
        return otpVerificationRepository.verifyOtp(email, otp);
    }

    /**
     * Resend OTP
     *
     * @param email Email address
     * @return LiveData containing the resend OTP response
     */
    public LiveData<OtpVerificationResponse> resendOtp(String email) {
        // resendOtp reports through the same OtpVerificationResponse type as verifyOtp.
        Log.d(TAG, "ViewModel: Resending OTP for email: " + email);
        return otpVerificationRepository.resendOtp(email);
    }
}
