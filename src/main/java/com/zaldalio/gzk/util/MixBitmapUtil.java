package com.zaldalio.gzk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.List;

/**
 * 群组头像：把多张头像按各自的位置画到一张图上
 */
public class MixBitmapUtil {

	/**
	 * Tile i is drawn at entity i's x,y. The canvas is just large enough to hold every tile, so
	 * it follows the layout data. Returns null when there is nothing to draw.
	 */
	public static Bitmap getCombineBitmaps(List<GroupImageLoader.MyBitmapEntity> entitys, Bitmap[] bitmaps) {
		if (entitys == null || bitmaps == null || entitys.size() == 0) {
			return null;
		}
		int count = Math.min(entitys.size(), bitmaps.length);
		float width = 0, height = 0;
		for (int i = 0; i < count; i++) {
			GroupImageLoader.MyBitmapEntity entity = entitys.get(i);
			width = Math.max(width, entity.x + entity.width);
			height = Math.max(height, entity.y + entity.height);
		}
		if (width < 1 || height < 1) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.parseColor("#dddddd"));
		for (int i = 0; i < count; i++) {
			if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
				canvas.drawBitmap(bitmaps[i], entitys.get(i).x, entitys.get(i).y, null);
			}
		}
		return result;
	}
}
