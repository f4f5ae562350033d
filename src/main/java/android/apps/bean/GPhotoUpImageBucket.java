/*
 * Lazily created process-wide holder for one album's photo list, the clicked index and the running
 * selection, shared by every caller of getInstance. Selection toggles keep each item's selected
 * flag and selectedList in step; clear drops the instance so the next getInstance starts empty.
 */
package android.apps.bean;

import java.util.ArrayList;
import java.util.List;

public class GPhotoUpImageBucket {

	private static GPhotoUpImageBucket bucket = null;
	/**
	 * 單例.
	 * @return
	 */
	public static GPhotoUpImageBucket getInstance() {
		if (bucket == null) {
			bucket = new GPhotoUpImageBucket();
		}
		return bucket;
	}

	/** 單張相簿的所有照片. */
	public List<PhotoUpImageItem> imageList;
	// 點擊的照片的索引.
	public int clickPos = 0;
	/** 被選中的相簿照片 */
	public ArrayList<PhotoUpImageItem> selectedList = new ArrayList<PhotoUpImageItem>();
	/** 是否是預覽 */
	public boolean isPreview = false;
	/** 是否需要更新狀態 */
	public boolean isChanged = false;

	/**
	 * 獲取被選中的 PhotoUpImageItem.
	 * @return
	 */
	public  ArrayList<PhotoUpImageItem> getSelectedItem(){
		return selectedList;
	}

	/**
	 * CHECKBOX的點擊方法
	 * @param position
	 */
	public void onCheckClick(int position){
		// imageList must be assigned first; toggles the flag, then adds or removes the item, with
		// contains checks keeping selectedList free of duplicates.
		imageList.get(position).setSelected(
				!imageList.get(position).isSelected());

			if (imageList.get(position).isSelected()) {
				if (!selectedList.contains(imageList.get(position))){
					selectedList.add(imageList.get(position));
				}
			} else {
				if (selectedList.contains(imageList.get(position))) {
					selectedList.remove(imageList.get(position));
				}
			}
	}

	/**
	 * 委託給上面的方法.
	 * @param item
	 */
	public void onCheckClick(PhotoUpImageItem item){
		for(int i=0;i<imageList.size();i++){
			// Matches by image path, so another object with the same path toggles the list entry;
			// with no match neither selection nor isChanged changes.
			if(imageList.get(i).getImagePath().equals(item.getImagePath())){
				onCheckClick(i);
				isChanged = true;
				break;
			}
		}
	}

	/**
	 * 釋放資源
	 */
	public static void clear() {
		if (bucket != null) {
			if (bucket.imageList != null) {
				// Empties the list object itself, so any other holder of the same list also sees
				// it empty.
				bucket.imageList.clear();
			}
			bucket.selectedList.clear();
			bucket.clickPos = 0;
			bucket.isPreview = false;
			bucket = null;
		}
	}
}
