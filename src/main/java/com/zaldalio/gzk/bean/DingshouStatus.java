/*
 * Int status codes: idle 0, started 1, finished 2.
 */
package com.zaldalio.gzk.bean;

public class DingshouStatus {
	public final static int Not_Start = 0;//空闲
	public final static int Start = 1;//开始
	public final static int Finish = 2;//完成
}
