/*
 * Checks that getUniq gives one device id that stays the same across calls, matches what
 * SecureStorage's getOrCreateUid returns, and is kept in the default shared preferences under
 * "uniq" in a form that differs from the id itself.
 */
package net.syronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.provider.Settings;

import net.syronix.finteza.util.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UniqTest {
    @Test
    public void uniqStaysTheSameAndIsStoredEncrypted() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        String uid = Finteza.getUniq(app);
        assertNotNull(uid);
        assertEquals(uid, Finteza.getUniq(app));
        assertEquals(uid, new SecureStorage(app).getOrCreateUid());
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("uniq", null);
        assertNotNull(stored);
        // The stored value must not equal the id, so the preference does not hold it in plain
        // form.
        assertNotEquals(uid, stored);
    }
}
