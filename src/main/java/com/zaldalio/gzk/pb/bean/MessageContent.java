/*
 * Serializable record of one content item; the message_content byte array is written along with
 * it, and file_size is a long.
 */
package com.zaldalio.gzk.pb.bean;

import java.io.Serializable;

public class MessageContent implements Serializable{
	private static final long serialVersionUID = 1L;
	public  int                type;
	public byte[] message_content;
	public String original_file_name;
	public String original_file_full_path;
	public int voice_length;
	public long file_size;
}
