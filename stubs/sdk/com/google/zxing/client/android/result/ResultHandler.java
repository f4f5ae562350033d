// Stand-in for the ZXing Barcode Scanner app's ResultHandler: wraps the parsed scan result from zxing core.
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public abstract class ResultHandler {
    protected final Activity activity;
    protected final Result rawResult;
    private final ParsedResult result;

    protected ResultHandler(Activity activity, ParsedResult result) {
        this(activity, result, null);
    }

    protected ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        this.activity = activity;
        this.result = result;
        this.rawResult = rawResult;
    }

    public final ParsedResult getResult() {
        return result;
    }

    public final ParsedResultType getType() {
        return result.getType();
    }

    /**
     * Gives the text unchanged, whereas the ZXing app's handler strips carriage returns from it.
     */
    public CharSequence getDisplayContents() {
        return result.getDisplayResult();
    }
}
