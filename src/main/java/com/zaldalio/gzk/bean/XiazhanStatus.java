/*
 * Int constants stored in Xiazhan.status, which starts at Start.
 */
package com.zaldalio.gzk.bean;

public class XiazhanStatus {
	//出基站状态，0开始，1完成
	public static final int Start = 0;
	public static final int Finish = 1;	
}
