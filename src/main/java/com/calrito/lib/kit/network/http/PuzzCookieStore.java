/*
 * Pairs an in-memory java.net cookie store with a private SharedPreferences file that holds one
 * JSON entry per cookie, keyed by domain (or URI host), path and name. The constructor loads every
 * saved entry back into memory. It turns each stored absolute expiry into the seconds still left,
 * and deletes entries that have expired or cannot be read. add writes to both stores, reads are
 * answered from memory only, and remove and removeAll clear both.
 */
package com.calrito.lib.kit.network.http;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * Cookie store that keeps every cookie in the app's preferences as well as in memory, so a
 * session survives a restart. A saved cookie comes back with the lifetime it has left; expired
 * ones are dropped.
 */
public class PuzzCookieStore implements CookieStore {
    /**
     * The file holds nothing but cookie entries, which is why the constructor can walk getAll and
     * removeAll can clear the whole file.
     */
    private static final String PREFS_NAME = "PuzzCookieStore";

    /**
     * A fresh CookieManager's default in-memory store does all the matching by URI, domain and
     * path for lookups.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PuzzCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A value that is not a String fails the cast below and is removed by the catch.
        for (Map.Entry<String, ?> saved : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) saved.getValue());
                // getString, getBoolean, getInt and getLong throw when a field is missing, so a
                // partial entry is dropped instead of being loaded with defaults.
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                // org.json drops a key whose value was put as null, so a cookie saved without
                // domain or path has no such key, and the null fallback restores it.
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setHttpOnly(json.getBoolean("httpOnly"));
                cookie.setVersion(json.getInt("version"));
                long expiry = json.getLong("expiry");
                // An expiry of -1 marks a session cookie, which keeps HttpCookie's unspecified
                // max-age. Example: saved as T+3,600,000 ms and reloaded at T+1,000,000 gives
                // 2,600,000/1000 = 2600 seconds.
                if (expiry >= 0) {
                    long left = (expiry - System.currentTimeMillis()) / 1000;
                    // Integer division truncates, so less than one whole second left gives 0 and
                    // the entry is dropped.
                    if (left <= 0) {
                        // Removals are only collected in the editor here; the single apply after
                        // the loop writes them all.
                        editor.remove(saved.getKey());
                        continue;
                    }
                    cookie.setMaxAge(left);
                }
                // The cookie goes back under the URI it was saved with, so get(uri) matches it as
                // it did before.
                store.add(new URI(json.getString("uri")), cookie);
            } catch (JSONException | URISyntaxException | ClassCastException e) {
                // A malformed entry or URI is deleted, so it cannot fail again on every start.
                editor.remove(saved.getKey());
            }
        }
        editor.apply();
    }

    /**
     * A cookie with max-age 0 deletes the saved one of the same name, domain and path.
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // This key must equal the one remove builds. It is needed both for a delete and for a
        // write.
        String key = key(uri, cookie);
        // A max-age of 0 deletes the cookie. A negative max-age means a session cookie, which is
        // still saved, with expiry -1.
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(key).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uri", uri.toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            // The absolute time in epoch ms lets a later load work out the lifetime left. For
            // example, max-age 3600 at time T gives T+3,600,000, computed in long arithmetic.
            json.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            prefs.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            // CookieStore.add declares no checked exception, so a JSONException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * All reads go to memory. After the constructor runs, memory matches the preferences minus the
     * expired entries.
     */
    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The saved entry is deleted even when the memory store reports no match; the result
        // returned is the memory store's.
        prefs.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return store.removeAll();
    }

    /**
     * When the cookie sets no domain, the URI host is used. For example, a null domain, host
     * api.example.com, path "/" and name sid give "api.example.com|/|sid". A null path is written
     * out as "null".
     */
    private static String key(URI uri, HttpCookie cookie) {
        return (cookie.getDomain() != null ? cookie.getDomain() : uri.getHost()) + "|" + cookie.getPath() + "|" + cookie.getName();
    }
}
