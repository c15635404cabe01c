package com.bridelor;

public final class Manifest {

    public static final class permission {
        /**
         * Referenced as Manifest.permission.C2D_MESSAGE, and the value carries the com.bridelor
         * prefix.
         */
        public static final String C2D_MESSAGE = "com.bridelor.permission.C2D_MESSAGE";
    }
}
