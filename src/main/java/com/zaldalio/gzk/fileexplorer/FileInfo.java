/*
 * Holds the details of one file or directory as plain public fields with no behaviour.
 */
package com.zaldalio.gzk.fileexplorer;

public class FileInfo {
	public long dbId;
	public boolean canRead;
	public boolean canWrite;
	public boolean isHidden;
	public String fileName;
	public long ModifiedDate;
	public boolean IsDir;
	public int Count;
	public String filePath;
	public long fileSize;
	public boolean Selected;
}
