// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor: keeps cookies in the SharedPreferences file
// "cookie_jar", one entry per cookie (key: its identity, value: the cookie's fields as JSON).
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        // The library's persistor writes to a preferences file of its own name, so cookies stored
        // by one are not read by the other.
        prefs = context.getApplicationContext().getSharedPreferences("cookie_jar", Context.MODE_PRIVATE);
    }

    /** Every stored cookie; an entry that can't be read back is left out. */
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : prefs.getAll().values()) {
            Cookie cookie = decode(String.valueOf(value));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            // The key leaves out the http or https prefix that the library's persistor puts before
            // domain, path and name, so a secure and a plain cookie with the same name, domain and
            // path share one entry here.
            editor.putString(SetCookieCache.identity(cookie), encode(cookie));
        }
        editor.commit();
    }

    public void removeAll(Collection<Cookie> cookies) {
        if (cookies.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.remove(SetCookieCache.identity(cookie));
        }
        editor.commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    private static String encode(Cookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.name());
            json.put("value", cookie.value());
            json.put("domain", cookie.domain());
            json.put("path", cookie.path());
            json.put("expiresAt", cookie.expiresAt());
            json.put("persistent", cookie.persistent());
            json.put("secure", cookie.secure());
            json.put("httpOnly", cookie.httpOnly());
            json.put("hostOnly", cookie.hostOnly());
            return json.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Cookie.Builder builder = new Cookie.Builder()
                    .name(json.getString("name"))
                    .value(json.getString("value"))
                    .path(json.getString("path"));
            if (json.getBoolean("hostOnly")) {
                builder.hostOnlyDomain(json.getString("domain"));
            } else {
                builder.domain(json.getString("domain"));
            }
            if (json.getBoolean("persistent")) {
                builder.expiresAt(json.getLong("expiresAt"));
            }
            if (json.getBoolean("secure")) {
                builder.secure();
            }
            if (json.getBoolean("httpOnly")) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (Exception e) {
            return null;
        }
    }
}
