/*
 * Holds a permission name string constant for the messenger app.
 */
package io.sytedor.messenger;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="org.sample.messenger.permission.C2D_MESSAGE";
    }
}
