package android.apps.bean;

import java.io.Serializable;

/**
 * One photo of an album: its file path and whether it is picked.
 */
public class PhotoUpImageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imagePath;
	private boolean isSelected = false;

	public PhotoUpImageItem(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
