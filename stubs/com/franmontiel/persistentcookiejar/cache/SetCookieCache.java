// Stand-in for PersistentCookieJar's SetCookieCache: the jar's in-memory set of cookies, where a new cookie
// replaces the one with the same name, domain and path.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(identity(cookie), cookie);
        }
    }

    public void replaceAll(Collection<Cookie> newCookies) {
        cookies.clear();
        addAll(newCookies);
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    /** What makes two cookies the same cookie: a later one with this identity replaces the earlier. */
    public static String identity(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }
}
