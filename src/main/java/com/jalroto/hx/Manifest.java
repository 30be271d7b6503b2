package com.jalroto.hx;

public final class Manifest {

    public static final class permission {
        /**
         * Permission name under the app package prefix "com.jalroto.hx".
         */
        public static final String JPUSH_MESSAGE = "com.jalroto.hx.permission.JPUSH_MESSAGE";

    }
}
