/*
 * Holds permission name strings as constants, grouped under a nested permission class.
 */
package com.lanrania;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE = "com.meldelix.hititrich.permission.C2D_MESSAGE";
        public final static String RECEIVE_ADM_MESSAGE = "com.meldelix.hititrich.permission.RECEIVE_ADM_MESSAGE";
    }
}
