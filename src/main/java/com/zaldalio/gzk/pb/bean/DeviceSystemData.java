/*
 * Plain record of five public fields, all starting at zero or null.
 */
package com.zaldalio.gzk.pb.bean;

public class DeviceSystemData {
	public int version;
	public int platform;
	public String os_version;
	public String mobile_info;
	public String network_type;
}
