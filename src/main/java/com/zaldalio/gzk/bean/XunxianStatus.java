/*
 * Int constants held in Xunxianjihua.status, whose starting value is Not_Start.
 */
package com.zaldalio.gzk.bean;

public class XunxianStatus {
	//巡线状态，0未开始，1开始，2暂停，3完成
	public static final int Not_Start = 0;
	public static final int Start = 1;
	public static final int Pause = 2;
	public static final int Finish = 3;
}
