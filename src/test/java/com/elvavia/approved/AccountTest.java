/*
 * Drives the account screens under Robolectric against a server that AppHost starts before each
 * test and stops after it. Replies arrive asynchronously, so the helpers wait with
 * AppHost.waitUntil for a LiveData value, a new dialog or a started activity before reading it.
 * Most tests first register an account through the repository. They then check what the screens
 * show, what TokenManager holds, and which activity each screen starts next.
 */
package com.elvavia.approved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;

import com.elvavia.approved.models.PharmacySignupRequest;
import com.elvavia.approved.repositories.ForgotPasswordRepository;
import com.elvavia.approved.repositories.LoginRepository;
import com.elvavia.approved.repositories.PharmacySignupRepository;
import com.elvavia.approved.response.OtpVerificationResponse;
import com.elvavia.approved.ui.ForgotPasswordActivity;
import com.elvavia.approved.ui.LoginActivity;
import com.elvavia.approved.ui.MainActivity;
import com.elvavia.approved.ui.OtpVerificationActivity;
import com.elvavia.approved.ui.PasswordResetActivity;
import com.elvavia.approved.ui.SignupActivity;
import com.elvavia.approved.ui.SplashActivity;
import com.elvavia.approved.utils.TokenManager;
import com.elvavia.approved.viewmodels.SignupViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The account jobs: start-up routing, log in, both sign-ups and the password reset, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * This is the account most tests create. The password has seven characters, enough for the
     * six-character minimum that the signup and reset forms enforce.
     */
    private static final String EMAIL = "ama@example.com";
    private static final String PASSWORD = "secret1";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void start() throws Exception {
        // Each test gets its own server from AppHost.startServer, and stop() shuts it down
        // afterwards.
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls until the LiveData holds a non-null value, so a null reply counts as not yet arrived
     * rather than as a result.
     */
    private static <T> T await(LiveData<T> data) {
        AppHost.waitUntil(() -> data.getValue() != null);
        return data.getValue();
    }

    /**
     * Registers the shared account through the repository directly, without the signup screen. It
     * fails the test at once if the server refuses.
     */
    private void createAccount() {
        assertTrue(await(new PharmacySignupRepository().pharmacySignup(
                new PharmacySignupRequest("Ama Mensah", EMAIL, "0241112222", PASSWORD, "Ama Pharmacy"))).getSuccess());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** The next alert dialog shown after the given one, and its message. */
    private static AlertDialog dialogAfter(Dialog previous) {
        // The comparison matters because ShadowDialog keeps reporting the latest dialog across
        // screens. Passing null accepts any dialog that is showing.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * peek waits without consuming the start, then get removes it from the queue. Two calls in a
     * row therefore return two successive starts.
     */
    private static Intent started(Activity from) {
        AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Signs in on the login screen; returns the screen after the reply arrived. */
    private LoginActivity login(String email, String password) {
        LoginActivity login = (LoginActivity) AppHost.launch(new Intent(app, LoginActivity.class));
        type(login, R.id.emailInput, email);
        type(login, R.id.passwordInput, password);
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.loginButton).performClick();
        // The wait ends when the screen finishes after a stored session, or when a new dialog
        // appears after a refusal. Comparing with the earlier dialog keeps an old one from ending
        // the wait early.
        AppHost.waitUntil(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != before);
        return login;
    }

    private Intent splash() {
        return started(AppHost.launch(new Intent(app, SplashActivity.class)));
    }

    @Test
    public void splashRoutesASavedSession() {
        createAccount();
        // A real token from the server is needed, because the later splash runs send it back to be
        // checked.
        String token = await(new LoginRepository().login(EMAIL, PASSWORD)).getAccess_token();

        // A saved session holding both a token and a user id must route straight to MainActivity.
        TokenManager.saveUserSession(app, token, "u1", EMAIL, "", "", "", "", "", "");
        assertEquals(MainActivity.class.getName(), target(splash()));

        // A token without user data is checked at pharmacy-users/me and the session rewritten.
        TokenManager.clearUserSession(app);
        TokenManager.saveUserSession(app, token, "", "", "", "", "", "", "", "");
        assertEquals(MainActivity.class.getName(), target(splash()));
        assertEquals(EMAIL, TokenManager.getUserEmail(app));
        // The id was saved empty, so a non-empty value here shows it was filled in from the
        // server's answer.
        assertNotEquals("", TokenManager.getUserId(app));
        assertEquals(token, TokenManager.getToken(app));

        // A token the server refuses is cleared.
        TokenManager.clearUserSession(app);
        TokenManager.saveUserSession(app, "not-a-token-the-server-issued", "", "", "", "", "", "", "", "");
        assertEquals(LoginActivity.class.getName(), target(splash()));
        assertEquals("", TokenManager.getToken(app));
    }

    @Test
    public void loginSavesTheSessionOrShowsTheError() {
        createAccount();
        // A wrong password must produce exactly this alert text, store no token and start no
        // activity.
        LoginActivity refused = login(EMAIL, "wrong-password");
        assertEquals("Invalid email or password.", message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals("", TokenManager.getToken(app));
        assertNull(shadowOf(refused).getNextStartedActivity());

        // The same steps with the right password must start MainActivity and store the token, the
        // email and the full name from the reply.
        LoginActivity accepted = login(EMAIL, PASSWORD);
        assertEquals(MainActivity.class.getName(), target(started(accepted)));
        assertTrue(TokenManager.isValidTokenFormat(TokenManager.getToken(app)));
        assertEquals(EMAIL, TokenManager.getUserEmail(app));
        assertEquals("Ama Mensah", TokenManager.getUserFullName(app));
    }

    @Test
    public void loginChecksFieldsTogglesPasswordAndLinks() {
        Activity login = AppHost.launch(new Intent(app, LoginActivity.class));
        // Both errors appear only because validateInputs checks every field before it returns.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Email is required", error(login, R.id.emailInput).toString());
        assertEquals("Password is required", error(login, R.id.passwordInput).toString());

        EditText password = login.findViewById(R.id.passwordInput);
        // The field starts masked, and two taps on the toggle must first show the text and then
        // mask it again.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.passwordToggle).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.passwordToggle).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // started() removes each start from the queue, so the second assertion sees the
        // forgot-password start and not the signup one.
        login.findViewById(R.id.signUpLink).performClick();
        assertEquals(SignupActivity.class.getName(), target(started(login)));
        login.findViewById(R.id.forgotPassword).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), target(started(login)));
    }

    @Test
    public void pharmacySignupChecksTheFormThenSignsIn() {
        Activity signup = AppHost.launch(new Intent(app, SignupActivity.class));
        // The email has no domain, the password has three characters and the confirmation differs,
        // while the other fields stay empty, so every field must show its own error.
        type(signup, R.id.emailInput, "ama@");
        type(signup, R.id.passwordInput, "123");
        type(signup, R.id.passwordConfirmationInput, "124");
        signup.findViewById(R.id.submitButton).performClick();
        assertEquals("Full name is required", error(signup, R.id.fullNameInput).toString());
        assertEquals("Invalid email format", error(signup, R.id.emailInput).toString());
        assertEquals("Password must be at least 6 characters", error(signup, R.id.passwordInput).toString());
        assertEquals("Passwords do not match", error(signup, R.id.passwordConfirmationInput).toString());
        assertEquals("Phone number is required", error(signup, R.id.phoneInput).toString());
        assertEquals("Pharmacy name is required", error(signup, R.id.pharmacyNameInput).toString());

        type(signup, R.id.fullNameInput, "Ama Mensah");
        type(signup, R.id.emailInput, EMAIL);
        type(signup, R.id.passwordInput, PASSWORD);
        type(signup, R.id.passwordConfirmationInput, PASSWORD);
        type(signup, R.id.phoneInput, "0241112222");
        type(signup, R.id.pharmacyNameInput, "Ama Pharmacy");
        signup.findViewById(R.id.submitButton).performClick();
        assertFalse(signup.findViewById(R.id.submitButton).isEnabled()); // no second signup while this one is pending
        assertEquals(MainActivity.class.getName(), target(started(signup)));
        assertEquals(EMAIL, TokenManager.getUserEmail(app));
        assertEquals("Ama Pharmacy", TokenManager.getPharmacyName(app));
        assertNotEquals("", TokenManager.getToken(app));

        // The same email again: the server's message.
        Activity again = AppHost.launch(new Intent(app, SignupActivity.class));
        // The three text fields get one filler value, so only the already registered email should
        // make the server refuse.
        for (int id : new int[] {R.id.fullNameInput, R.id.phoneInput, R.id.pharmacyNameInput}) {
            type(again, id, "Kofi");
        }
        type(again, R.id.emailInput, EMAIL);
        type(again, R.id.passwordInput, PASSWORD);
        type(again, R.id.passwordConfirmationInput, PASSWORD);
        Dialog before = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.submitButton).performClick();
        assertEquals("An account with this email already exists", message(dialogAfter(before)));
        // After the refusal, the submit button must be enabled again so the form can be sent once
        // more.
        assertTrue(again.findViewById(R.id.submitButton).isEnabled());
    }

    @Test
    public void registeredAccountSignsIn() {
        // The view model is built directly on the application with no screen, and its reply
        // reports a status text rather than a success flag.
        SignupViewModel model = new SignupViewModel(app);
        assertEquals("success", await(model.signup("Kofi", "Boateng", "kofi@example.com", "kofi123", "kofi123",
                "1 Ring Road", "0201234567", "Kofi Pharmacy", 3, "Main Branch")).getStatus());
        // The account registered this way must then get past the login screen to MainActivity.
        assertEquals(MainActivity.class.getName(), target(started(login("kofi@example.com", "kofi123"))));
    }

    @Test
    public void forgotPasswordSendsTheOtpAndOpensVerification() {
        createAccount();
        Activity forgot = AppHost.launch(new Intent(app, ForgotPasswordActivity.class));
        // An incomplete address must be refused on the screen before any request is sent, so the
        // server holds no code for the account.
        type(forgot, R.id.emailInput, "ama@example");
        forgot.findViewById(R.id.sendResetButton).performClick();
        assertEquals("Please enter a valid email address", error(forgot, R.id.emailInput).toString());
        assertNull(server.lastOtp(EMAIL));

        type(forgot, R.id.emailInput, EMAIL);
        forgot.findViewById(R.id.sendResetButton).performClick();
        // Passing null accepts the first dialog shown on this screen.
        AlertDialog sent = dialogAfter(null);
        assertEquals("OTP Sent", ((TextView) sent.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNotNull(server.lastOtp(EMAIL));
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = started(forgot);
        assertEquals(OtpVerificationActivity.class.getName(), target(next));
        // The email must reach the verification screen under the same key PasswordResetActivity
        // reads.
        assertEquals(EMAIL, next.getStringExtra("extra_email"));
    }

    @Test
    public void otpIsCheckedResentAndOpensPasswordReset() {
        createAccount();
        await(new ForgotPasswordRepository().requestPasswordReset(EMAIL));
        Activity otp = AppHost.launch(new Intent(app, OtpVerificationActivity.class).putExtra("extra_email", EMAIL));

        // Picks a six-digit code that is sure to differ from the issued one. If the server issued
        // 123456 the test types 654321; otherwise it types 123456.
        String wrong = server.lastOtp(EMAIL).equals("123456") ? "654321" : "123456";
        type(otp, R.id.otpInput, wrong); // six digits verify at once
        assertEquals("Invalid OTP. Please try again.", message(dialogAfter(null)));
        // A reply built from a message alone must count as unsuccessful.
        assertFalse(new OtpVerificationResponse("OTP verification unsuccessful").getSuccess());

        Dialog before = ShadowDialog.getLatestDialog();
        // Resending must show this confirmation. The code is read fresh afterwards rather than
        // reused from before.
        otp.findViewById(R.id.resendButton).performClick();
        assertEquals("OTP has been resent to your phone number.", message(dialogAfter(before)));

        // The code is read after the resend, so the latest issued code is the one typed.
        String code = server.lastOtp(EMAIL);
        type(otp, R.id.otpInput, code);
        // Typing the right code must open PasswordResetActivity carrying both the email and that
        // code.
        Intent next = started(otp);
        assertEquals(PasswordResetActivity.class.getName(), target(next));
        assertEquals(EMAIL, next.getStringExtra("extra_email"));
        assertEquals(code, next.getStringExtra("extra_otp"));
    }

    @Test
    public void resetPasswordReplacesTheOldOne() {
        createAccount();
        await(new ForgotPasswordRepository().requestPasswordReset(EMAIL));
        // The reset screen is opened directly with the extras OtpVerificationActivity passes, so
        // verification is skipped.
        Activity reset = AppHost.launch(new Intent(app, PasswordResetActivity.class)
                .putExtra("extra_email", EMAIL).putExtra("extra_otp", server.lastOtp(EMAIL)));
        type(reset, R.id.newPasswordInput, "newpass1");
        // Both passwords are eight characters and pass the length rule, so the mismatch is the
        // error shown.
        type(reset, R.id.confirmPasswordInput, "newpass2");
        reset.findViewById(R.id.resetButton).performClick();
        assertEquals("Passwords do not match", error(reset, R.id.confirmPasswordInput).toString());

        type(reset, R.id.confirmPasswordInput, "newpass1");
        reset.findViewById(R.id.resetButton).performClick();
        // Tapping OK on the success alert is what starts LoginActivity.
        dialogAfter(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), target(started(reset)));

        // After the reset, the old password must no longer sign in, and the new one must.
        assertNull(shadowOf(login(EMAIL, PASSWORD)).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), target(started(login(EMAIL, "newpass1"))));
    }
}
