/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Each method returns a Call that the
 * caller runs, and its path is resolved against the Retrofit base URL. Sign-in, signup, OTP,
 * password, refill and SMS calls send a JSON body. Drug, label, profile, token and settings calls
 * take an authorization string as a header on every call, and the label, profile and settings
 * writes send form-encoded fields. Four methods GET the drugs path: sync and getLabels with no
 * query, getDrugsPaginated with page and limit, and searchDrugs, which adds a name. No state is
 * kept between calls.
 */
package com.elvavia.approved.retrofit;

import com.elvavia.approved.models.ForgotPasswordRequest;
import com.elvavia.approved.models.LoginRequest;
import com.elvavia.approved.models.OtpVerificationRequest;
import com.elvavia.approved.models.PasswordResetRequest;
import com.elvavia.approved.models.PharmacySignupRequest;
import com.elvavia.approved.models.RefillScheduleRequest;
import com.elvavia.approved.models.SignupRequest;
import com.elvavia.approved.models.SmsRequest;
import com.elvavia.approved.models.SmsScheduleRequest;
import com.elvavia.approved.response.DrugResponse;
import com.elvavia.approved.response.ForgotPasswordResponse;
import com.elvavia.approved.response.GenericResponse;
import com.elvavia.approved.response.LoginResponse;
import com.elvavia.approved.response.OtpVerificationResponse;
import com.elvavia.approved.response.PharmacySignupResponse;
import com.elvavia.approved.response.ProfileResponse;
import com.elvavia.approved.response.RefillScheduleResponse;
import com.elvavia.approved.response.SignupResponse;
import com.elvavia.approved.response.SmsResponse;
import com.elvavia.approved.response.SmsScheduleResponse;
import com.elvavia.approved.response.TokenVerificationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation from these annotations at run time, so each method's verb,
 * path and parameter annotations are its whole contract, and changing a path here changes the
 * request sent.
 */
public interface ApiRequest {
    
    // Authentication endpoints
    @POST("pharmacy-users/auth/signin")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<LoginResponse> login(@Body LoginRequest loginRequest);
    
    /**
     * Pharmacy signup posts to a pharmacy-users path, while signup below posts to auth/register
     * with its own request and response types.
     */
    @POST("pharmacy-users/signup")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<PharmacySignupResponse> pharmacySignup(@Body PharmacySignupRequest signupRequest);
    
    @POST("auth/register")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<SignupResponse> signup(@Body SignupRequest signupRequest);
    
    /**
     * The reply is parsed into ForgotPasswordResponse, whose token, email and expiry are set only
     * by that parsing.
     */
    @POST("pharmacy-users/auth/forgot-password")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<ForgotPasswordResponse> forgotPassword(@Body ForgotPasswordRequest forgotPasswordRequest);

    // OTP Verification endpoints
    @POST("pharmacy-users/auth/verify-otp")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<OtpVerificationResponse> verifyOtp(@Body OtpVerificationRequest otpRequest);

    /**
     * Resend takes the same request and response types as verifyOtp, so its success is also judged
     * from the reply's message text rather than from a flag.
     */
    @POST("pharmacy-users/auth/resend-otp")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<OtpVerificationResponse> resendOtp(@Body OtpVerificationRequest resendRequest);

    // Password Reset endpoints
    @POST("pharmacy-users/auth/reset-password")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<GenericResponse> resetPassword(@Body PasswordResetRequest resetRequest);

    // Sync endpoint
    @GET("drugs")
    @Headers({"Accept: application/json"})
    Call<DrugResponse> sync(@Header("Authorization") String authorization);
    
    // Paginated drugs endpoint
    @GET("drugs")
    @Headers({"Accept: application/json"})
    Call<DrugResponse> getDrugsPaginated(
        @Header("Authorization") String authorization,
        @Query("page") int page,
        @Query("limit") int limit
    );

    // Search endpoint
    @GET("drugs")
    @Headers({"Accept: application/json"})
    Call<DrugResponse> searchDrugs(
        @Header("Authorization") String authorization,
        @Query("limit") int limit,
        @Query("page") int page,
        @Query("name") String name
    );

    // Label endpoints
    @GET("drugs")
    @Headers({"Accept: application/json"})
    Call<DrugResponse> getLabels(@Header("Authorization") String authorization);

    /**
     * Form-encoded: each field becomes a name=value pair in the body, and Retrofit leaves out any
     * field passed as null.
     */
    @FormUrlEncoded
    @POST("labels")
    @Headers({"Accept: application/json"})
    Call<GenericResponse> addLabel(
        @Header("Authorization") String authorization,
        @Field("caution") String caution,
        @Field("instruction") String instruction,
        @Field("drug_name") String drugName
    );

    /**
     * The search text goes into the URL path, not the query, and is percent-encoded; a null value
     * makes Retrofit throw when it builds the request.
     */
    @GET("labels/search/{search}")
    @Headers({"Accept: application/json"})
    Call<DrugResponse> getLabelsSearch(
        @Header("Authorization") String authorization,
        @Path("search") String search
    );

    /**
     * The label id is sent as a form field in the body, not in the path, and the request goes to
     * the same labels path that addLabel posts to.
     */
    @FormUrlEncoded
    @PUT("labels")
    @Headers({"Accept: application/json"})
    Call<GenericResponse> updateLabel(
        @Header("Authorization") String authorization,
        @Field("caution") String caution,
        @Field("instruction") String instruction,
        @Field("drug_name") String drugName,
        @Field("id") String id
    );

    // Profile endpoints
    @GET("profiles")
    @Headers({"Accept: application/json"})
    Call<ProfileResponse> getProfile(@Header("Authorization") String authorization);

    /**
     * All five fields are sent together; passing null for one of them leaves it out of the body.
     */
    @FormUrlEncoded
    @PUT("profiles")
    @Headers({"Accept: application/json"})
    Call<ProfileResponse> updateProfile(
        @Header("Authorization") String authorization,
        @Field("name") String name,
        @Field("address") String address,
        @Field("phone_number") String phoneNumber,
        @Field("firstname") String firstName,
        @Field("lastname") String lastName
    );

    // Token verification endpoint
    @GET("pharmacy-users/me")
    @Headers({"Accept: application/json"})
    Call<TokenVerificationResponse> verifyToken(@Header("Authorization") String authorization);

    // Settings endpoints
    @FormUrlEncoded
    @PUT("settings")
    @Headers({"Accept: application/json"})
    Call<GenericResponse> updateSettings(
        @Header("Authorization") String authorization,
        @Field("paper_type") String paperType,
        @Field("space_at_top") String spaceAtTop,
        @Field("label_layout") String labelLayout
    );

    // Refill and SMS endpoints
    @POST("refill/schedule")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<RefillScheduleResponse> scheduleRefill(@Body RefillScheduleRequest request);

    /**
     * Scheduling posts to sms/schedule and returns SmsScheduleResponse, kept apart from the
     * immediate send below.
     */
    @POST("sms/schedule")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<SmsScheduleResponse> scheduleSms(@Body SmsScheduleRequest request);

    /**
     * The reply is parsed into SmsResponse, whose getSuccess treats a missing flag as false.
     */
    @POST("sms")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    Call<SmsResponse> sendSms(@Body SmsRequest request);
}
