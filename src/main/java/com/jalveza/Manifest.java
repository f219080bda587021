/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package com.jalveza;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalveza.permission.C2D_MESSAGE"; //$NON-NLS-1$
    }
}
