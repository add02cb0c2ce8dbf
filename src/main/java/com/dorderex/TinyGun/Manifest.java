/*
 * Exposes a custom permission name as a string constant, nested under permission for lookup.
 */
package com.dorderex.TinyGun;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.dorderex.TinyGun.permission.C2D_MESSAGE";
    }
}
