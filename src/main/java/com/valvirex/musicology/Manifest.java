/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.valvirex.musicology;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valvirex.musicology.permission.C2D_MESSAGE";
    }
}
