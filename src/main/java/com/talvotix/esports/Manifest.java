/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.talvotix.esports;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.talvotix.esports.permission.C2D_MESSAGE";
    }
}
