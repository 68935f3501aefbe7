/*
 * Keeps login state in one private SharedPreferences file: the last login id as a string plus
 * boolean flags under keys the caller gives. Every write is committed synchronously before the
 * call returns.
 */
package pritevo.regional.secondary.school.madhubani.bihar.constants;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private static final String PREFERENCES_NAME = "LOGIN_PREFERENCES";
    private static final String LAST_LOGIN_ID = "last_login_id";
    private static final String IS_LOGIN = "is_login";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getLastLoginId(Context context) {
        // Gives an empty string until saveLoginId has stored an id.
        return getPreferences(context).getString(LAST_LOGIN_ID, "");
    }

    public static void saveLoginId(String loginId, Context context) {
        getPreferences(context).edit().putString(LAST_LOGIN_ID, loginId).commit();
    }

    public static boolean getBooleanForKey(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBooleanForKey(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    // Logs out; the last login id stays for the login screen.
    public static void clearLogin(Context context) {
        // Only the is_login flag goes, so getBooleanForKey(context, "is_login") falls back to
        // false afterwards.
        getPreferences(context).edit().remove(IS_LOGIN).commit();
    }
}
