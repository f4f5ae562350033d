/*
 * Rejects clicks that arrive within one second of the last accepted click; a rejected click does
 * not move that window forward.
 */
package com.zaldalio.gzk.util;

public class ClickUtil {
	private long lastClickTime;
	
	public synchronized boolean isFastClick() {
	    long time = System.currentTimeMillis();
	    if ( time - lastClickTime < 1000) {   
	        return true;   
	    }   
	    lastClickTime = time;   
	    return false;   
	}
}
