/*
 * Holds the flags and accuracy threshold for track processing and turns them into a
 * comma-separated string and back. toSerializable writes the five values in a fixed order and
 * parseTrackParam reads them in that same order, so the two must change together.
 */
package com.zaldalio.gzk.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class TrackParam implements Serializable {
	public boolean needProcessed = true;
	public boolean needDenoise = true;
	public boolean needVacuate = false;
	public boolean needMapmatch = false;
	
	public int radiusThreshold = 100; // 精度取值：半径大于100米丢弃
	
	public TrackParam() {
		
	}
	
	@Override
	public boolean equals(Object o) {
		// Two params are equal when their toString texts match, so all five fields must agree.
		return toString().equals(o.toString());
	}
	
	@Override
	public String toString() {
		return "needProcessed=" + this.needProcessed 
				+ ",needDenoise=" + this.needDenoise
				+ ",needVacuate=" + this.needVacuate
				+ ",needMapmatch=" + this.needMapmatch 
				+ ",radiusThreshold=" + this.radiusThreshold;
	}
	
	/**
	 * With the defaults this gives "true,true,false,false,100".
	 */
	public String toSerializable() {
		return this.needProcessed + "," + this.needDenoise + "," + this.needVacuate + "," + this.needMapmatch + "," + this.radiusThreshold;
	}
	
	/**
	 * Returns null for null or empty input. Any other input must have the five-part form from
	 * toSerializable: fewer parts make the indexing throw ArrayIndexOutOfBoundsException, and a
	 * non-integer fifth part makes parseInt throw NumberFormatException.
	 */
	public static TrackParam parseTrackParam(String paramStr) {
		if(TextUtils.isEmpty(paramStr)) {
			return null;
		}
		TrackParam param = new TrackParam();
		String[] tmpStrs = paramStr.split(",");
		// parseBoolean gives true only for "true" in any case, so every other text reads as false.
		param.needProcessed = Boolean.parseBoolean(tmpStrs[0]);
		param.needDenoise = Boolean.parseBoolean(tmpStrs[1]);
		param.needVacuate = Boolean.parseBoolean(tmpStrs[2]);
		param.needMapmatch = Boolean.parseBoolean(tmpStrs[3]);
		param.radiusThreshold = Integer.parseInt(tmpStrs[4]);
		
		return param;
	}
}
