/*
 * Holds string constants naming the flashlight permission and the app's GCM C2D message
 * permission.
 */
package com.ixlavio.global;

/**
 * <p>
 * Title: Permissions
 * </p>
 */

public final class Permissions {

    public static final class PermissionNames {

        public static final String FLASHLIGHT_PERMISSION = "android.permission.FLASHLIGHT";

        public static final String GCM_MESSAGE_PERMISSION = "com.ixlavio.global.permission.C2D_MESSAGE";

    }
}
