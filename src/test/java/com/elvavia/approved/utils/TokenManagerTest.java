/*
 * Stores one user session through TokenManager and reads it back. The second test backdates the
 * stored timestamp past 30 days, and every read must then answer an empty string.
 */
package com.elvavia.approved.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void save() {
        // The save must report success, or later reads test nothing.
        assertTrue(TokenManager.saveUserSession(context, "token-0123456789", "u1", "a@b.com",
                "Ama Mensah", "0240000000", "Co", "Pharm", "", ""));
    }

    @Test
    public void savedSessionIsReadBack() {
        save();
        assertEquals("token-0123456789", TokenManager.getToken(context));
        assertEquals("a@b.com", TokenManager.getUserEmail(context));
        assertEquals("u1", TokenManager.getUserId(context));
    }

    @Test
    public void sessionOlderThanThirtyDaysIsExpiredAndCleared() {
        save();
        // 31 days in milliseconds is 2,678,400,000, beyond the int maximum of 2,147,483,647, so
        // the first factor is a long.
        long thirtyOneDays = 31L * 24 * 60 * 60 * 1000;
        // Overwrites the timestamp in "approved_prefs" directly. commit writes synchronously, so
        // the next read sees the older time.
        context.getSharedPreferences("approved_prefs", Context.MODE_PRIVATE).edit()
                .putLong("token_timestamp", System.currentTimeMillis() - thirtyOneDays).commit();
        assertEquals("", TokenManager.getToken(context));
        assertEquals("", TokenManager.getUserEmail(context));
    }
}
