/*
 * Exposes the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.aldatix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.aldatix.customer.NARMARKET.permission.C2D_MESSAGE";
    }
}
