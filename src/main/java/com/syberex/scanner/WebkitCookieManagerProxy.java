/*
 * Keeps the cookies of HttpURLConnection traffic in the web view's cookie manager rather than in
 * the store passed to the constructor. put copies each Set-Cookie value under the response URI,
 * and get returns everything stored for a URI as one Cookie header.
 */
package com.syberex.scanner;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler whose cookies live in the web view's android.webkit.CookieManager,
 * so that HttpURLConnection requests and the web view share one session.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // Header names are compared without regard to case, so "set-cookie" also counts; all
            // other headers are ignored, and each value of a header is stored as its own cookie.
            if ("Set-Cookie".equalsIgnoreCase(name) || "Set-Cookie2".equalsIgnoreCase(name)) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(url, cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> cookies = new HashMap<>();
        // The web view joins all cookies for the URL into one string; null means none, and the map
        // then stays empty so no Cookie header is added. The request headers are not consulted.
        String cookie = webkitCookieManager.getCookie(uri.toString());
        if (cookie != null) {
            cookies.put("Cookie", Collections.singletonList(cookie));
        }
        return cookies;
    }
}
