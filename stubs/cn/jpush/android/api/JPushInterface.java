// Stand-in for the JPush client (cn.jpush.android.api.JPushInterface). It reaches no push server: init, setAlias
// and deleteAlias do only their local part and keep their state in the SharedPreferences file "jpush"
// (keys "registration_id" and "alias"). A push reaches the app as the push action broadcast to its receiver
// (e.g. "cn.jpush.android.intent.NOTIFICATION_OPENED" with the extra "cn.jpush.android.EXTRA").
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";

    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /** Gives this installation a registration id once and keeps it. */
    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        String id = sp.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sp.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        log("init, registration id " + id);
    }

    /** Binds this installation to the alias (the user id), replacing the previous one. */
    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        log("setAlias #" + sequence + ": " + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        log("deleteAlias #" + sequence);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
