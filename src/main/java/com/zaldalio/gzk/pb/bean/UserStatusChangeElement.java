/*
 * Plain record of four int fields, each starting at zero until assigned.
 */
package com.zaldalio.gzk.pb.bean;

public class UserStatusChangeElement {
	public int   uid;
	public int   user_status;
	public int os_type;
	public int reason;
}
