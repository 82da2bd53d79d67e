/*
 * Stand-in for the app's REST server (its data and rules): accounts, sessions, password-reset
 * OTPs, the drug label catalogue, profiles, settings, refill and SMS schedules and sent SMS, all
 * kept in memory. The catalogue is seeded from a JSON data file. What the real server would text
 * (an OTP, an SMS) is written to the log instead. Each method answers one endpoint with a status
 * and the JSON body the app's response classes read.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {

    static final long OTP_LIFETIME_SECONDS = 600;
    private static final int MIN_PASSWORD = 6;
    private static final String TAKEN = "An account with this email already exists";
    private static final Set<String> SMS_FREQUENCIES =
            Set.of("Daily", "Weekly", "4-Hourly", "6-Hourly", "8-Hourly", "12-Hourly");

    /** One endpoint's answer: an HTTP status and a JSON body. */
    static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Account {
        String id, email, password, firstname, lastname, phone, company, address;
        final JsonObject settings = new JsonObject();

        String fullName() {
            return (nz(firstname) + " " + nz(lastname)).trim();
        }
    }

    private static final class Otp {
        final String code;
        final Instant expires;

        Otp(String code) {
            this.code = code;
            this.expires = Instant.now().plusSeconds(OTP_LIFETIME_SECONDS);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();   // by normalised email
    private final Map<String, Account> sessions = new HashMap<>();   // by token
    private final Map<String, Otp> otps = new HashMap<>();           // by normalised email
    private final List<JsonObject> labels = new ArrayList<>();       // the catalogue, Label JSON
    private final List<JsonObject> refills = new ArrayList<>();
    private final List<JsonObject> smsSchedules = new ArrayList<>();
    private final List<JsonObject> sentSms = new ArrayList<>();

    Store(Path dataFile) throws IOException {
        JsonArray drugs = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8))
                .getAsJsonArray();
        for (JsonElement drug : drugs) {
            labels.add(drug.getAsJsonObject());
        }
    }

    // ---- accounts and sessions ----

    synchronized Reply signin(JsonObject body) {
        String email = str(body, "email"), password = str(body, "password");
        if (blank(email) || blank(password)) {
            return fail(400, "Email and password are required");
        }
        Account account = accounts.get(key(email));
        if (account == null || !password.equals(account.password)) {
            return fail(401, "Invalid email or password");
        }
        String token = HexFormat.of().formatHex(bytes(32));
        sessions.put(token, account);
        JsonObject out = ok("Login successful");
        out.addProperty("access_token", token);
        out.add("user", userJson(account, null));
        return new Reply(200, out);
    }

    synchronized Reply pharmacySignup(JsonObject body) {
        String fullName = str(body, "full_name"), email = str(body, "email"), phone = str(body, "phone"),
                password = str(body, "password"), pharmacyName = str(body, "pharmacy_name");
        String problem = blank(fullName) ? "Full name is required"
                : blank(phone) ? "Phone number is required"
                : blank(pharmacyName) ? "Pharmacy name is required"
                : accountProblem(email, password);
        if (problem == null && accounts.containsKey(key(email))) {
            problem = TAKEN;
        }
        if (problem != null) {
            // PharmacySignupRepository passes on only a 2xx body (an HTTP error reaches
            // SignupActivity as a network error), so a refusal is success=false with the message.
            JsonObject out = ok(problem);
            out.addProperty("success", false);
            return new Reply(200, out);
        }
        String[] names = fullName.trim().split("\\s+", 2);
        Account account = newAccount(email, password);
        account.firstname = names[0];
        account.lastname = names.length > 1 ? names[1] : "";
        account.phone = phone.trim();
        account.company = pharmacyName.trim();
        return new Reply(201, ok("Pharmacy account created successfully"));
    }

    synchronized Reply register(JsonObject body) {
        String firstname = str(body, "firstname"), lastname = str(body, "lastname"),
                email = str(body, "email"), password = str(body, "password");
        String problem = blank(firstname) || blank(lastname) ? "First name and last name are required"
                : accountProblem(email, password);
        if (problem == null && !password.equals(str(body, "password_confirmation"))) {
            problem = "The password confirmation does not match";
        }
        if (problem != null || accounts.containsKey(key(email))) {
            return new Reply(problem != null ? 422 : 409, status("error", problem != null ? problem : TAKEN));
        }
        Account account = newAccount(email, password);
        account.firstname = firstname.trim();
        account.lastname = lastname.trim();
        account.phone = str(body, "phone_number");
        account.address = str(body, "address");
        account.company = str(body, "company");
        return new Reply(201, status("success", "Registration successful"));
    }

    synchronized Reply me(String token) {
        Account account = sessions.get(token);
        if (account == null) {
            return unauthorized(token);
        }
        JsonObject data = new JsonObject();
        data.add("user", userJson(account, token));
        JsonObject out = message("User retrieved successfully");
        out.add("data", data);
        return new Reply(200, out);
    }

    // ---- password reset ----

    synchronized Reply forgotPassword(JsonObject body) {
        String email = str(body, "email");
        if (blank(email)) {
            return fail(400, "Email is required");
        }
        Account account = accounts.get(key(email));
        if (account == null) {
            return fail(404, "No account found with this email");
        }
        sendOtp(account);
        JsonObject out = ok("OTP sent successfully");
        out.addProperty("email", account.email);
        out.addProperty("expires_in", String.valueOf(OTP_LIFETIME_SECONDS));
        return new Reply(200, out);
    }

    synchronized Reply resendOtp(JsonObject body) {
        Account account = accounts.get(key(str(body, "email")));
        if (account == null) {
            return new Reply(404, message("No account found with this email"));
        }
        sendOtp(account);
        return new Reply(200, message("OTP sent successfully"));
    }

    synchronized Reply verifyOtp(JsonObject body) {
        String email = str(body, "email");
        if (!otpMatches(email, str(body, "otp"))) {
            return new Reply(400, message("Invalid or expired OTP"));
        }
        Account account = accounts.get(key(email));
        JsonObject pharmacy = new JsonObject();
        pharmacy.addProperty("name", account.company);
        pharmacy.addProperty("address", account.address);
        JsonObject data = new JsonObject();
        data.add("user", userJson(account, null));
        data.add("pharmacy", pharmacy);
        // The OTP stays valid: reset-password asks for it again.
        JsonObject out = message("OTP verified successfully");
        out.add("data", data);
        return new Reply(200, out);
    }

    synchronized Reply resetPassword(JsonObject body) {
        String email = str(body, "email"), password = str(body, "new_password");
        if (blank(email) || blank(str(body, "otp")) || blank(password)) {
            return fail(400, "Email, OTP and new password are required");
        }
        if (!otpMatches(email, str(body, "otp"))) {
            return fail(400, "Invalid or expired OTP");
        }
        if (password.length() < MIN_PASSWORD) {
            return fail(400, "Password must be at least " + MIN_PASSWORD + " characters");
        }
        Account account = accounts.get(key(email));
        account.password = password;
        otps.remove(key(email));
        return new Reply(200, ok("Password reset successfully"));
    }

    synchronized String lastOtp(String email) {
        Otp otp = otps.get(key(email));
        return otp == null ? null : otp.code;
    }

    // ---- drugs and labels ----

    /**
     * One page of the labels whose title contains name (any case). page defaults to 1; without a
     * limit every match is on that one page.
     */
    synchronized Reply drugs(String token, String name, String pageText, String limitText) {
        if (!sessions.containsKey(token)) {
            return unauthorized(token);
        }
        int page, limit;
        try {
            page = pageText == null ? 1 : Integer.parseInt(pageText);
            limit = limitText == null ? Integer.MAX_VALUE : Integer.parseInt(limitText);
        } catch (NumberFormatException e) {
            page = limit = 0;
        }
        if (page < 1 || limit < 1) {
            return fail(400, "page and limit must be positive numbers");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject label : labels) {
            if (blank(name) || nz(str(label, "title")).toLowerCase(Locale.ROOT)
                    .contains(name.trim().toLowerCase(Locale.ROOT))) {
                found.add(label);
            }
        }
        int total = found.size();
        int size = Math.min(limit, Math.max(total, 1));
        int from = (int) Math.min((long) (page - 1) * size, total);
        JsonArray templates = new JsonArray();
        for (JsonObject label : found.subList(from, Math.min(from + size, total))) {
            templates.add(label.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalPages", (total + size - 1) / size);
        data.addProperty("totalDocs", total);
        JsonObject out = ok("Drugs retrieved successfully");
        out.add("templates", templates);
        out.add("data", data);
        return new Reply(200, out);
    }

    synchronized Reply addLabel(String token, Map<String, String> form) {
        if (!sessions.containsKey(token)) {
            return unauthorized(token);
        }
        String title = form.get("drug_name");
        if (blank(title)) {
            return fail(400, "drug_name is required");
        }
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        JsonObject label = new JsonObject();
        label.addProperty("_id", HexFormat.of().formatHex(bytes(12)));
        label.addProperty("title", title.trim());
        label.addProperty("instruction", form.get("instruction"));
        label.addProperty("caution", form.get("caution"));
        label.addProperty("createdAt", now);
        label.addProperty("updatedAt", now);
        labels.add(label);
        return new Reply(201, ok("Label added successfully"));
    }

    synchronized Reply updateLabel(String token, Map<String, String> form) {
        if (!sessions.containsKey(token)) {
            return unauthorized(token);
        }
        String id = form.get("id");
        if (blank(id)) {
            return fail(400, "id is required");
        }
        for (JsonObject label : labels) {
            if (id.equals(str(label, "_id"))) {
                // A field the app leaves out (null) keeps its stored value.
                putIfGiven(label, "title", form.get("drug_name"));
                putIfGiven(label, "instruction", form.get("instruction"));
                putIfGiven(label, "caution", form.get("caution"));
                label.addProperty("updatedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
                return new Reply(200, ok("Label updated successfully"));
            }
        }
        return fail(404, "Label not found");
    }

    // ---- profile and settings ----

    /** Answers GET profiles when update is null, else PUT profiles with the given form. */
    synchronized Reply profile(String token, Map<String, String> update) {
        Account account = sessions.get(token);
        if (account == null) {
            return unauthorized(token);
        }
        if (update != null) {
            if (update.get("name") != null) account.company = update.get("name");
            if (update.get("address") != null) account.address = update.get("address");
            if (update.get("phone_number") != null) account.phone = update.get("phone_number");
            if (update.get("firstname") != null) account.firstname = update.get("firstname");
            if (update.get("lastname") != null) account.lastname = update.get("lastname");
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", account.company);
        data.addProperty("address", account.address);
        data.addProperty("phone_number", account.phone);
        data.addProperty("firstname", account.firstname);
        data.addProperty("lastname", account.lastname);
        data.addProperty("email", account.email);
        JsonObject out = ok(update == null ? "Profile retrieved successfully" : "Profile updated successfully");
        out.add("data", data);
        return new Reply(200, out);
    }

    synchronized Reply settings(String token, Map<String, String> form) {
        Account account = sessions.get(token);
        if (account == null) {
            return unauthorized(token);
        }
        JsonObject settings = account.settings;
        int given = 0;
        for (String field : new String[] {"paper_type", "space_at_top", "label_layout"}) {
            if (form.get(field) != null) {
                settings.addProperty(field, form.get(field));
                given++;
            }
        }
        return given == 0 ? fail(400, "No settings given") : new Reply(200, ok("Settings updated successfully"));
    }

    // ---- refills and SMS ----

    synchronized Reply scheduleRefill(JsonObject body) {
        String frequency = str(body, "Frequency");
        JsonArray medicines = body.has("Medicines") && body.get("Medicines").isJsonArray()
                ? body.getAsJsonArray("Medicines") : new JsonArray();
        String problem = blank(str(body, "PatientName")) ? "PatientName is required"
                : blank(str(body, "PhoneNumber")) ? "PhoneNumber is required"
                : blank(str(body, "PharmacyId")) ? "PharmacyId is required"
                : medicines.isEmpty() ? "Medicines must list at least one medicine"
                : blank(frequency) ? "Frequency is required" : null;
        LocalDate today = LocalDate.now();
        LocalDate next = frequency == null ? null : switch (frequency) {
            case "Daily" -> today.plusDays(1);
            case "Weekly" -> today.plusWeeks(1);
            case "Bi-weekly" -> today.plusWeeks(2);
            case "Monthly" -> today.plusMonths(1);
            default -> null;
        };
        if (problem == null && next == null) {
            problem = "Unsupported frequency: " + frequency;
        }
        if (problem != null) {
            // RefillScheduleRepository passes on only a 2xx body, and RefillScheduleDialog shows
            // the message of a reply without data as the refusal.
            return new Reply(200, message(problem));
        }
        JsonObject schedule = body.deepCopy();
        schedule.addProperty("id", HexFormat.of().formatHex(bytes(12)));
        schedule.addProperty("status", "scheduled");
        schedule.addProperty("nextReminderDate", next.toString());
        refills.add(schedule);
        log("refill reminder " + str(schedule, "id") + " for " + str(body, "PatientName") + " ("
                + str(body, "PhoneNumber") + "), " + frequency + ", next on " + next + ": " + medicines);
        JsonObject data = new JsonObject();
        for (String field : new String[] {"id", "status", "nextReminderDate"}) {
            data.add(field, schedule.get(field));
        }
        JsonObject out = message("Refill reminder scheduled successfully");
        out.add("data", data);
        return new Reply(201, out);
    }

    synchronized Reply scheduleSms(JsonObject body) {
        String time = str(body, "time"), date = str(body, "schedule_date"), frequency = str(body, "frequency");
        String problem = null;
        for (String field : new String[] {"patient_name", "patient_phone", "drug_name", "web_id",
                "time", "schedule_date", "frequency"}) {
            if (problem == null && blank(str(body, field))) {
                problem = field + " is required";
            }
        }
        try {
            if (problem == null) {
                LocalTime.parse(time);
                LocalDate.parse(date);
            }
        } catch (DateTimeParseException e) {
            problem = "time must be HH:mm and schedule_date yyyy-MM-dd";
        }
        if (problem == null && !SMS_FREQUENCIES.contains(frequency)) {
            problem = "Unsupported frequency: " + frequency;
        }
        if (problem == null && (!body.has("number_of_days") || body.get("number_of_days").getAsInt() <= 0)) {
            problem = "number_of_days must be a positive number";
        }
        if (problem != null) {
            return refusal(problem);
        }
        JsonObject schedule = body.deepCopy();
        schedule.addProperty("id", HexFormat.of().formatHex(bytes(12)));
        schedule.addProperty("status", "scheduled");
        smsSchedules.add(schedule);
        log("SMS reminder " + str(schedule, "id") + " for " + str(body, "patient_phone") + ": "
                + str(body, "drug_name") + ", " + frequency + " at " + time + " from " + date + " for "
                + body.get("number_of_days").getAsInt() + " days");
        return new Reply(201, ok("SMS reminder scheduled successfully"));
    }

    synchronized Reply sendSms(JsonObject body) {
        String phone = str(body, "phone_number"), text = str(body, "message");
        if (blank(phone) || blank(text)) {
            return refusal("phone_number and message are required");
        }
        JsonObject sms = body.deepCopy();
        sms.addProperty("job_id", HexFormat.of().formatHex(bytes(8)));
        sentSms.add(sms);
        log("SMS to " + phone + " (job " + str(sms, "job_id") + "):\n" + text);
        JsonObject data = new JsonObject();
        data.addProperty("job_id", str(sms, "job_id"));
        data.addProperty("status", "sent");
        data.addProperty("msisdn", phone.replaceAll("[^0-9]", ""));
        JsonObject out = ok("SMS sent successfully");
        out.add("data", data);
        return new Reply(200, out);
    }

    synchronized JsonObject lastSms() {
        return sentSms.isEmpty() ? null : sentSms.get(sentSms.size() - 1).deepCopy();
    }

    synchronized List<JsonObject> smsSchedules() {
        return copies(smsSchedules);
    }

    synchronized List<JsonObject> refills() {
        return copies(refills);
    }

    // ---- helpers ----

    /** token is the Authorization header without "Bearer ", or null when the header is missing. */
    private static Reply unauthorized(String token) {
        return fail(401, token == null ? "Authorization token is missing" : "Invalid or expired token");
    }

    private static String accountProblem(String email, String password) {
        if (blank(email) || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "A valid email address is required";
        }
        if (blank(password) || password.length() < MIN_PASSWORD) {
            return "Password must be at least " + MIN_PASSWORD + " characters";
        }
        return null;
    }

    private Account newAccount(String email, String password) {
        Account account = new Account();
        account.id = HexFormat.of().formatHex(bytes(12));
        account.email = email.trim();
        account.password = password;
        accounts.put(key(email), account);
        return account;
    }

    private void sendOtp(Account account) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        otps.put(key(account.email), new Otp(code));
        String to = blank(account.phone) ? account.email : account.phone;
        log("OTP for " + account.email + ", would be texted to " + to + ": \"Your Approved password reset code is "
                + code + ". It expires in " + OTP_LIFETIME_SECONDS / 60 + " minutes.\"");
    }

    private boolean otpMatches(String email, String code) {
        Otp otp = email == null ? null : otps.get(key(email));
        return otp != null && code != null && Instant.now().isBefore(otp.expires)
                && otp.code.equals(code.trim());
    }

    private static JsonObject userJson(Account account, String token) {
        JsonObject user = new JsonObject();
        user.addProperty("_id", account.id);
        user.addProperty("full_name", account.fullName());
        user.addProperty("email", account.email);
        user.addProperty("phone", account.phone);
        user.addProperty("company", account.company);
        if (token != null) {
            user.addProperty("token", token);
        }
        return user;
    }

    private byte[] bytes(int n) {
        byte[] out = new byte[n];
        random.nextBytes(out);
        return out;
    }

    static JsonObject ok(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("message", text);
        return out;
    }

    static Reply fail(int status, String text) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("message", text);
        return new Reply(status, out);
    }

    /**
     * A refusal the app shows: its SMS and schedule repositories pass on only a 2xx body, and the
     * screens show the message when success is false.
     */
    private static Reply refusal(String text) {
        JsonObject out = ok(text);
        out.addProperty("success", false);
        return new Reply(200, out);
    }

    private static JsonObject status(String status, String text) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("message", text);
        return out;
    }

    static JsonObject message(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("message", text);
        return out;
    }

    static String str(JsonObject object, String field) {
        JsonElement value = object == null ? null : object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void putIfGiven(JsonObject object, String field, String value) {
        if (value != null) {
            object.addProperty(field, value);
        }
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        list.forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static void log(String line) {
        System.out.println("[stubserver] " + line);
    }
}
