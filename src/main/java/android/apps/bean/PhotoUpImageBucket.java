package android.apps.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One album of the device: its name and photos, newest first.
 */
public class PhotoUpImageBucket implements Serializable {

	private static final long serialVersionUID = 1L;

	public String bucketName;
	private ArrayList<PhotoUpImageItem> imageList = new ArrayList<PhotoUpImageItem>();

	public PhotoUpImageBucket(String bucketName) {
		this.bucketName = bucketName;
	}

	public ArrayList<PhotoUpImageItem> getImageList() {
		return imageList;
	}
}
