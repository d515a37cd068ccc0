/*
 * Permission name made from the application id plus a fixed C2D_MESSAGE suffix.
 */
package ru.gs.geotasks;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
    }
}
