package com.ixlavio.global.util;

/**
 * The app's settings (push, sharing, sign-in flags); kept in the same default preferences as
 * PreferenceStore, so a key written through one is read through the other.
 */
public class OncamPreferences extends PreferenceStore {
}
