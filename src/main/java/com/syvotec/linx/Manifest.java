/*
 * Holds one permission name as a shared compile-time string constant.
 */
package com.syvotec.linx;

public final class Manifest {
    public static final class permission {
        public static final String permission="com.syvotec.linx.service.permission";
    }
}
