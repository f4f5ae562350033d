/*
 * One recorded track point: a timestamp, longitude, latitude and accuracy radius. setValue
 * overwrites all four at once, so an existing instance can be refilled.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class NativeTrack implements Serializable {

	public long time;

	public double lng;

	public double lat;
	
	public float radius;

	public NativeTrack() {

	}
	
	public void setValue(long time, double lng, double lat, float radius) {
		this.time = time;
		this.lng = lng;
		this.lat = lat;
		this.radius = radius;
	}

}
