/*
 * Lazily builds one shared ImageDownloader, using ImageApp.gContext and the album loading drawable
 * as placeholder, and forwards load and stop requests to it.
 */
package android.apps.utils;

import android.apps.ImageApp;
import android.apps.R;
import android.content.Context;
import android.widget.ImageView;

/**
 * 圖片加载宫格
 */
public class BLoader {
    private ImageDownloader imageLoader;
    private static BLoader factory;

    public static BLoader getLoader(){
        if (factory == null){
            factory = new BLoader();
            // If init did not run, imageLoader stays null and loadBitmap and setLoadStoped do
            // nothing.
            factory.init(ImageApp.gContext);
        }
        return factory;
    }

    private void init(Context context){
        imageLoader = new ImageDownloader(context, R.drawable.album_default_loading_pic);
    }
    public void loadBitmap(String url,int width,int height, ImageView iv){
        if(imageLoader!=null){
            imageLoader.loadBitmap(url,width,height, iv);
        }
    }

    public void setLoadStoped(boolean stoped){
        if(imageLoader!=null){
            imageLoader.setLoadStoped(stoped);
        }
    }

    public static void clear() {
        if(factory != null) {
            if(factory.imageLoader != null) {
                factory.imageLoader.clearAll();
            }
            // Dropping the instance makes the next getLoader build a fresh downloader.
            factory=null;
        }
    }

}
