/*
 * Stores and reads the app's login and server settings as string entries in one private
 * SharedPreferences file. Each setter opens an editor, puts one key and applies it; each getter
 * reads the same key with null as the default, so an absent entry reads as null.
 * areLoginCredentialsAvailable combines seven getters to decide whether a stored session is
 * complete, and clearLoginCredentials removes all twelve keys the setters write in a single edit.
 * Keys are plain string literals repeated in the setter, the getter and the clear method, so
 * renaming one means changing all three.
 */
package com.jalredex.ppi;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    /**
     * Every read and write goes through this one file name; changing it leaves values saved under
     * the old name behind, and the getters then return null until the values are set again.
     */
    private static final String PREF_FILE_NAME = "myPreffs_cs";
    /**
     * Android caches one SharedPreferences instance per file name in a process, so all methods
     * here and all callers share the same in-memory state whichever Context they pass.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The temp token is kept apart from "token": SecondLogin sends it to the server and copies it
     * into "token" only after a login that reports "Success".
     */
    public static void setTempToken(Context context, String tempToken) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("temp_token", tempToken);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after sees the new value; passing null for the value acts like
        // removing the key.
        editor.apply();
    }

    public static String getTempToken(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // A null return means the key was never set, was set to null, or was removed by
        // clearLoginCredentials.
        return preferences.getString("temp_token", null);
    }

    public static void setToken(Context context, String token) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.apply();
    }

    public static String getToken(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("token", null);
    }

    public static void setId(Context context, String id) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("id", id);
        editor.apply();
    }

    public static String getId(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("id", null);
    }
    public static void setMobileLogo(Context context, String mobile_logo) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mobile_logo", mobile_logo);
        editor.apply();
    }

    public static String getMobileLogo(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("mobile_logo", null);
    }

    public static void setLogo(Context context, String logo) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("logo", logo);
        editor.apply();
    }

    public static String getLogo(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("logo", null);
    }

    public static void setName(Context context, String name) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", name);
        editor.apply();
    }

    public static String getName(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("name", null);
    }

    public static void setEmail(Context context, String email) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", email);
        editor.apply();
    }

    public static String getEmail(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("email", null);
    }
    public static void setBaseUrl(Context context, String base_url) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("base_url", base_url);
        editor.apply();
    }

    public static String getBaseUrl(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("base_url", null);
    }

    public static void setConnectorId(Context context, String connector_id) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("connector_id", connector_id);
        editor.apply();
    }

    public static String getConnectorId(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("connector_id", null);
    }

    public static void setPPiId(Context context, String ppi_id) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ppi_id", ppi_id);
        editor.apply();
    }

    public static String getPPiId(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("ppi_id", null);
    }

    public static void setIp(Context context, String ip) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ip", ip);
        editor.apply();
    }

    public static String getIp(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("ip", null);
    }
    /**
     * The value is stored under "activation_code"; readers must use that key.
     */
    public static void setActivationCode(Context context, String activation_code) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("activation_code", activation_code);
        editor.apply();
    }

    public static String getActivationCode(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString("activation_code", null);
    }

    /**
     * Only email, id, ppi_id, logo, base_url, connector_id and token are checked; name,
     * mobile_logo, ip, temp_token and activation_code can be missing and the result is still true.
     * The && chain stops at the first null, so right after clearLoginCredentials it returns false
     * after reading only the email.
     */
    public static boolean areLoginCredentialsAvailable(Context context) {
        return getEmail(context) != null && getId(context) != null && getPPiId(context) != null && getLogo(context) != null && getBaseUrl(context) != null && getConnectorId(context) != null && getToken(context) != null;
    }

    /**
     * All twelve removals go through one editor and one apply, so the in-memory preferences drop
     * them together rather than key by key.
     */
    public static void clearLoginCredentials(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("id");
        editor.remove("name");
        editor.remove("email");
        editor.remove("base_url");
        editor.remove("mobile_logo");
        editor.remove("logo");
        editor.remove("connector_id");
        editor.remove("ppi_id");
        editor.remove("ip");
        editor.remove("temp_token");
        editor.remove("token");
        editor.remove("activation_code");
        editor.apply();
    }
}
