/*
 * Holds the custom permission name that senders to MyReceiver must hold.
 */
package com.zaldalio.gzk;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.zaldalio.gzk.permission.JPUSH_MESSAGE";
    }
}
