package com.zaldalio.gzk.util;

import android.content.Context;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ColorUtil {
    private static ColorUtil mInstance = null;
    private Properties props = new Properties();

    /**
     * Created and loaded on the first call, so App.gContext must already be set by then.
     */
    public static ColorUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ColorUtil();
            mInstance.readData(App.gContext);
        }
        return mInstance;
    }

    private void readData(Context ctx) {
        // If loading fails, props stays empty and getValue returns null for every key.
        try {
            InputStream in = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.color));
            props.load(in);
            in.close();
        } catch (Exception e) {
        }
    }

    public String getValue(String key) {
        return props.getProperty(key);
    }

}
