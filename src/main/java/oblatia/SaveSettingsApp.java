package oblatia;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings kept across starts, by number: 0 - autorun, 1 - password (AES), 2 - password lock.
 */
public class SaveSettingsApp {

    private static final Preferences PREFS = Preferences.userNodeForPackage(SaveSettingsApp.class);

    public static void Save(int id, boolean value) {
        PREFS.putBoolean(String.valueOf(id), value);
        flush();
    }

    public static void Save(int id, byte[] value) {
        PREFS.putByteArray(String.valueOf(id), value);
        flush();
    }

    public static boolean GetBoolean(int id) {
        return PREFS.getBoolean(String.valueOf(id), false);
    }

    // null when never saved
    public static byte[] GetByteArray(int id) {
        return PREFS.getByteArray(String.valueOf(id), null);
    }

    private static void flush() {
        try {
            PREFS.flush();
        } catch (BackingStoreException ex) {
            System.err.println("Settings not saved: " + ex.getMessage());
        }
    }
}
