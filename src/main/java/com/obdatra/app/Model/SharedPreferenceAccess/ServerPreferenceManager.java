/*
 * Stores and reads server session values, a cookie and an id1 string, in the private
 * SharedPreferences file named ServerPrefs, through one lazily created shared instance. Each
 * setter writes one key and commits synchronously. Each getter returns an empty string when the
 * key was never written. The header methods are a map-shaped view of the same id1 key, so
 * setId1Preference and setHeaderPreference overwrite each other's value.
 */
package com.obdatra.app.Model.SharedPreferenceAccess;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class ServerPreferenceManager {

    private static ServerPreferenceManager manager = null;

    private ServerPreferenceManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards. It has no
     * instance fields, so all data lives in the preference file.
     */
    public static ServerPreferenceManager getInstance() {
        if (manager == null) {
            manager = new ServerPreferenceManager();
        }
        return manager;
    }

    public void setCookiePreference(final Context context,final String cookie) {
        SharedPreferences prefs = context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ServerPreferenceConstants.COOKIE, cookie);
        editor.commit();
    }

    public String getCookiePreference(final Context context) {
        return context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE)
                .getString(ServerPreferenceConstants.COOKIE,"");
    }

    public void setId1Preference(final Context context,final String id) {
        SharedPreferences prefs = context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ServerPreferenceConstants.ID1, id);
        editor.commit();
    }

    public String getId1Preference(final Context context) {
        return context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE)
                .getString(ServerPreferenceConstants.ID1,"");
    }

    /**
     * Reads only the map entry under the key id1 and ignores any other entries. A missing or null
     * entry stores an empty string.
     */
    public void setHeaderPreference(final Context context,final Map<String, String> headers) {
        SharedPreferences prefs = context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ServerPreferenceConstants.ID1, headers.get(ServerPreferenceConstants.ID1) == null ?
                "" : headers.get(ServerPreferenceConstants.ID1));
        editor.commit();
    }

    /**
     * Returns a new map with a single entry under the key Id1, written with a capital I. It holds
     * the stored id1 value, or an empty string if none was saved.
     */
    public Map<String, String> getHeadersPreference(final Context context) {
        Map<String, String> headerStore = new HashMap<>();
        headerStore.put("Id1", context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE)
                .getString(ServerPreferenceConstants.ID1, ""));
        return headerStore;
    }


    /**
     * SERVER_PREFS names the preference file, and the other constants are keys within it.
     */
    class ServerPreferenceConstants {
        public static final String SERVER_PREFS = "ServerPrefs";
        public static final String USER = "user";
        public static final String ID1 = "id1";
        public static final String COOKIE = "cookie";

    }

}
