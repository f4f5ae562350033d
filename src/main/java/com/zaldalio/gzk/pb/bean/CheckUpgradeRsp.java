/*
 * Serializable record with no behaviour, filled and read field by field by callers.
 */
package com.zaldalio.gzk.pb.bean;

import java.io.Serializable;

public class CheckUpgradeRsp implements Serializable {
	private static final long serialVersionUID = 1L;
	public String			error_message;
	public int				m_rcode;
	public int				upgrade;
	public int				force_upgrade;
	public String			change_notes;
	public String			download_url;
	public int				version;
	public String			file_md5;
	public String			version_name;
	/**
	 * This embedded AliyunOssToken must itself stay Serializable, or default serialization of this
	 * class fails.
	 */
	public AliyunOssToken	aliyun_token;
}
