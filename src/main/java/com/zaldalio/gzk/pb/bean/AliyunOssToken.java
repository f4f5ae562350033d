/*
 * Serializable holder of four public credential fields for Aliyun OSS, carried inside
 * CheckUpgradeRsp.
 */
package com.zaldalio.gzk.pb.bean;

import java.io.Serializable;

public class AliyunOssToken implements Serializable {
	private static final long serialVersionUID = 1L;
	public String			accesskeyid;
	public String			accesskeysecret;
	public long				expire_seconds;
	public String			securitytoken;
}
