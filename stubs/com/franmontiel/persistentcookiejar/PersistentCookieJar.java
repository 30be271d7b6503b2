// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar): the okhttp3.CookieJar that OkHttpManager
// gives OkHttp. Every cookie the server sets is kept in SharedPreferences through the persistor, which is the
// store of record: a request is answered from what is stored at that moment, so the login session survives a
// restart and SharedPrefsCookiePersistor.clear() on logout ends it at once.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {

    private final SharedPrefsCookiePersistor persistor;

    /** The cache holds nothing here: the persistor is read at every request. */
    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.persistor = persistor;
    }

    /** A cookie that comes already expired is the server deleting it. */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> live = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            (cookie.expiresAt() < now ? expired : live).add(cookie);
        }
        persistor.removeAll(expired);
        persistor.saveAll(live);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : persistor.loadAll()) {
            if (cookie.expiresAt() < now) {
                expired.add(cookie);
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        persistor.removeAll(expired);
        return valid;
    }
}
