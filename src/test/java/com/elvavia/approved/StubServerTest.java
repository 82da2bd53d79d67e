package com.elvavia.approved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.StubServer;

/** The REST server stand-in's own password-reset rule, over plain HTTP. */
public class StubServerTest {

    private StubServer server;
    private final HttpClient http = HttpClient.newHttpClient();

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private int post(String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    public void resetPasswordNeedsTheIssuedOtp() throws Exception {
        assertEquals(201, post("pharmacy-users/signup", "{\"full_name\":\"Ama Mensah\",\"email\":\"ama@example.com\","
                + "\"phone\":\"+233241112222\",\"password\":\"secret1\",\"pharmacy_name\":\"Ama Pharmacy\"}"));
        assertEquals(200, post("pharmacy-users/auth/forgot-password", "{\"email\":\"ama@example.com\"}"));
        String otp = server.lastOtp("ama@example.com");
        assertNotNull(otp);
        String wrong = otp.equals("123456") ? "654321" : "123456";

        assertEquals(400, post("pharmacy-users/auth/reset-password",
                "{\"email\":\"ama@example.com\",\"otp\":\"" + wrong + "\",\"new_password\":\"newpass1\"}"));
        assertEquals(200, post("pharmacy-users/auth/signin", "{\"email\":\"ama@example.com\",\"password\":\"secret1\"}"));

        assertEquals(200, post("pharmacy-users/auth/reset-password",
                "{\"email\":\"ama@example.com\",\"otp\":\"" + otp + "\",\"new_password\":\"newpass1\"}"));
        assertEquals(401, post("pharmacy-users/auth/signin", "{\"email\":\"ama@example.com\",\"password\":\"secret1\"}"));
        assertEquals(200, post("pharmacy-users/auth/signin", "{\"email\":\"ama@example.com\",\"password\":\"newpass1\"}"));
        // The OTP is spent once used.
        assertEquals(400, post("pharmacy-users/auth/reset-password",
                "{\"email\":\"ama@example.com\",\"otp\":\"" + otp + "\",\"new_password\":\"other12\"}"));
    }
}
