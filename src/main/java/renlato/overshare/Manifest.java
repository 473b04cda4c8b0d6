/*
 * Holds the app's custom cloud-to-device messaging permission name as a constant.
 */
package renlato.overshare;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "renlato.overshare.permission.C2D_MESSAGE";
    }
}
