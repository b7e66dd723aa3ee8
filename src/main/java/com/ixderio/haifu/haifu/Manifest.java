/*
 * Holds one permission name string as a constant, grouped under a nested permission class.
 */
package com.ixderio.haifu.haifu;

public final class Manifest {
    public static final class permission {
        public static final String www = "getui.permission.GetuiService.com.bananacn.www";
    }
}
