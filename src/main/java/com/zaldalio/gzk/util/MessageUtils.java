/*
 * Formats an audio length in seconds, so 45 gives 45", and above 60 it uses minutes, so 125 gives
 * 2'5".
 */
package com.zaldalio.gzk.util;

public class MessageUtils {
	
	public static String formatAudioTotalTime(int totalTime) {
		if (totalTime > 0 && totalTime < 1) {
			return 1 + "\"";  //totalTime范围为1>totalTime>0时，音频总时长界面默认显示1"；
		} else if (totalTime > 60) {
			return totalTime / 60 + "'" + totalTime % 60 + "\"";
		} else {
			return totalTime + "\"";
		}
	}

}
