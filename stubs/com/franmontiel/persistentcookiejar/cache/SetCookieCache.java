// Stand-in for PersistentCookieJar's SetCookieCache. OkHttpManager hands one to the jar; the stand-in jar reads
// the persistor at every request, so this keeps only the rule of which cookies are the same cookie.
package com.franmontiel.persistentcookiejar.cache;

import okhttp3.Cookie;

public class SetCookieCache {

    /** What makes two cookies the same cookie: a later one with this identity replaces the earlier. */
    public static String identity(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }
}
