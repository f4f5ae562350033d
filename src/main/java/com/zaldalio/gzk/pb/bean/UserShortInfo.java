/*
 * Plain record of a uid with name and image_url strings, null until set.
 */
package com.zaldalio.gzk.pb.bean;

public class UserShortInfo {
	public int uid;
	public String name;
	public String image_url;
}
