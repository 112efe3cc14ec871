/*
 * Checks that AppConfig values written after one init are read back after a second init on the
 * same path. It also checks that a long reads back as an int, that a stored null string wins over
 * the default, and that a removed key falls back to the given default.
 */
package com.welrarex.middleware.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void valuesSurviveANewInitAndNumbersReadInEitherWidth() {
        Context context = RuntimeEnvironment.getApplication();
        String path = context.getFilesDir().getPath();
        AppConfig.init(context, path);
        AppConfig.setLong("TRC", 7);
        AppConfig.setString("BLUETOOTH_MAC", null);
        AppConfig.setBoolean("AUTO_START_SYNC", true);
        // Without this second init, the reads below could be answered from values held only in
        // memory.
        AppConfig.init(context, path);
        assertEquals(7, AppConfig.getInt("TRC"));
        assertEquals(7L, AppConfig.getLong("TRC"));
        assertNull(AppConfig.getString("BLUETOOTH_MAC", "default"));
        assertTrue(AppConfig.getBoolean("AUTO_START_SYNC", false));
        AppConfig.remove("TRC");
        assertEquals(-1, AppConfig.getInt("TRC", -1));
    }
}
