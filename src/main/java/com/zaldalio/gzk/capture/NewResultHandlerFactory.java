/*
 * Picks the ZXing result handler for a decoded barcode. The raw Result is first parsed by ZXing's
 * ResultParser, and the handler class is then chosen from the parsed type. Each call builds a new
 * handler bound to the given CaptureActivity, and the class keeps no state between calls.
 */
package com.zaldalio.gzk.capture;

import com.google.zxing.Result;
import com.google.zxing.client.android.result.AddressBookResultHandler;
import com.google.zxing.client.android.result.CalendarResultHandler;
import com.google.zxing.client.android.result.EmailAddressResultHandler;
import com.google.zxing.client.android.result.GeoResultHandler;
import com.google.zxing.client.android.result.ISBNResultHandler;
import com.google.zxing.client.android.result.ProductResultHandler;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.SMSResultHandler;
import com.google.zxing.client.android.result.TelResultHandler;
import com.google.zxing.client.android.result.TextResultHandler;
import com.google.zxing.client.android.result.URIResultHandler;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * 二维码结果处理器工厂类
 */
public final class NewResultHandlerFactory {

    /**
     * A private constructor keeps the class from being instantiated, so it is used only through
     * its static method.
     */
    private NewResultHandlerFactory() {
    }

    /**
     * The switch selects only on ParsedResult.getType(). Whatever handler is chosen always
     * receives the parsed form, and the raw Result too where the handler's constructor takes it.
     */
    public static ResultHandler makeResultHandler(CaptureActivity activity, Result result) {
        ParsedResult parsedResult = parseResult(result);
        switch (parsedResult.getType()) {
            // WIFI has no body of its own and falls through to GEO, so a Wi-Fi code gets a
            // GeoResultHandler.
            case WIFI:
            case GEO: {
                return new GeoResultHandler(activity, parsedResult);
            }
            case ADDRESSBOOK: {
                return new AddressBookResultHandler(activity, parsedResult);
            }
            case EMAIL_ADDRESS: {
                return new EmailAddressResultHandler(activity, parsedResult);
            }
            case PRODUCT: {
                // PRODUCT, ISBN and the default case also pass the raw Result along with the
                // parsed one.
                return new ProductResultHandler(activity, parsedResult, result);
            }
            case URI: {
                return new URIResultHandler(activity, parsedResult);
            }
            case TEL: {
                return new TelResultHandler(activity, parsedResult);
            }
            case SMS: {
                return new SMSResultHandler(activity, parsedResult);
            }
            case CALENDAR: {
                return new CalendarResultHandler(activity, parsedResult);
            }
            case ISBN: {
                return new ISBNResultHandler(activity, parsedResult, result);
            }
            // Every parsed type not matched above, TEXT among them, ends up with a
            // TextResultHandler.
            default: {
                return new TextResultHandler(activity, parsedResult, result);
            }

        }
    }

    private static ParsedResult parseResult(Result rawResult) {
        // ZXing's parser tries its parsers on the raw text and falls back to a plain text result
        // when none of them matches.
        return ResultParser.parseResult(rawResult);

    }

}
