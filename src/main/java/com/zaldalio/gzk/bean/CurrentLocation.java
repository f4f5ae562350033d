/*
 * Static, process-wide holder of a timestamp and a latitude/longitude pair, with no persistence.
 */
package com.zaldalio.gzk.bean;

public class CurrentLocation {
	public static long locTime;
	public static double latitude;
	public static double longitude;
}
