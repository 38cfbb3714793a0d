/*
 * Exposes one package-qualified permission name as a compile-time constant.
 */
package com.zenrano.perfectmoods;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zenrano.perfectmoods.permission.C2D_MESSAGE";
    }
}
