package com.ixlavio.global.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sign-up form's entries, kept in preferences while the user leaves the form, so it can be
 * filled in again on return.
 */
public class SignUpInfo {
    private static final String PREFS = "signup_info";

    public String firstName = "";
    public String lastName = "";
    public String email = "";

    public static void saveSignupInfo(Context context, SignUpInfo info) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("saved", true)
                .putString("firstName", info.firstName)
                .putString("lastName", info.lastName)
                .putString("email", info.email)
                .commit();
    }

    /** The saved entries, or null when none are saved. */
    public static SignUpInfo loadSignupInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("saved", false)) {
            return null;
        }
        SignUpInfo info = new SignUpInfo();
        info.firstName = prefs.getString("firstName", "");
        info.lastName = prefs.getString("lastName", "");
        info.email = prefs.getString("email", "");
        return info;
    }

    public static void clearSigupInfo(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
