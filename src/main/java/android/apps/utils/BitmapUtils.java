/*
 * Decodes an image file scaled down toward a requested size and turned by its recorded rotation,
 * and recycles bitmaps on request.
 */
package android.apps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * bitmap 相关工具类
 */
public class BitmapUtils {
    
    public static int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight){
        float widthRato = options.outWidth / reqWidth;
        float heightRato = options.outHeight/ reqHeight;
        // Larger ratio, rounded: a 4000x3000 image asked at 400x400 gives max(7.5, 10) = 10;
        // ratios below 1.5 give 0 or 1, which BitmapFactory treats as no scaling.
        float ret = Math.max(heightRato, widthRato);
        return Math.round(ret);
		}

    public static Bitmap decodeFixedBitmap(String path, float weight,float height) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass fills only outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			// 获取这个图片的宽和高
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize(options,weight,height);// 设置缩放比例
			bmp = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			// On out-of-memory bmp stays null.
			System.gc();
		}
        int digree = 0;
        // Any nonzero degree sends the bitmap to PhotoUtils.rotaingImageView and its result is
        // returned instead.
        digree = PhotoUtils.readPictureDegree(path);
        if(Math.abs(digree) > 0) {
          return PhotoUtils.rotaingImageView(digree, bmp);
        }
		return bmp;
	}

    /**
     * 解析bitmap根据width和height 固定尺寸*/
    public static Bitmap decodeFile(Context c, String path,int weight,int height) {
        // Returns null for a null context; any Exception from decoding is printed and also yields
        // null.
        if (c == null)return null;
        Bitmap bitmap = null;
        try {
            bitmap = decodeFixedBitmap(path,weight,height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return bitmap;
	}

    public static void recycleBitmap(Bitmap bmp){
        if(bmp != null && !bmp.isRecycled()){
            bmp.recycle();
        }
    }

}
