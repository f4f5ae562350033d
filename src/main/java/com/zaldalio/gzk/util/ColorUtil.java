/*
 * Lazily created singleton that looks up color strings by key in the properties loaded from the
 * raw color resource.
 */
package com.zaldalio.gzk.util;

import com.zaldalio.gzk.R;

public class ColorUtil {
    private static ColorUtil mInstance = null;
    private PropertiesUtil props;

    public static ColorUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ColorUtil();
            mInstance.props = PropertiesUtil.getInstance(R.raw.color);
        }
        return mInstance;
    }

    public String getValue(String key) {
        return props.getValue(key);
    }

}
