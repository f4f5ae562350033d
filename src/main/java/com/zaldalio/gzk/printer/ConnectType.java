/*
 * String constants naming four connection kinds, compared by value wherever a connection type is
 * passed as text.
 */
package com.zaldalio.gzk.printer;

public class ConnectType {
    public static final String USB = "USB";
    public static final String SERIAL_PORT = "SERIAL_PORT";
    public static final String WIFI = "WIFI";
    public static final String BLUETOOTH = "BLUETOOTH";
}
