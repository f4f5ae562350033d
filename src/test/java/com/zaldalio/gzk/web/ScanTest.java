/*
 * Covers the scanner and the native form pages that the web page drives through jsObj. A QR code
 * rendered to a PNG is handed to the camera stub through a system property, and building
 * CaptureActivity is enough for the code to reach the page as a callback. The form tests open
 * PageActivity from a JSON list of controls, then edit its rows. They check which callbacks fire
 * and the values that getControlValues and a button tap return. They also check that updatePage,
 * closePage and popPage act only on the page they should.
 */
package com.zaldalio.gzk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.capture.CaptureActivity;
import com.zaldalio.gzk.capture.PageActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The scan workflow: the scanner hands the code to the page, and the page's native forms give back what was entered. */
public class ScanTest extends WebTestBase {

    /** What the camera sees: a QR code holding text, on a white ground. */
    private static File frame(String text) throws Exception {
        // A 240 by 240 QR matrix; each set module becomes a black pixel and every other pixel
        // white, in RGB.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        // Written to a temporary PNG because the camera stub is given a file path.
        File f = File.createTempFile("frame", ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    @Test
    public void theScannerCallsThePageBackWithTheCodeShowsItsDescAndClosesOnCloseScan() throws Exception {
        // Cleared in the finally block so that later tests in the same JVM do not scan this frame.
        System.setProperty("stubs.camera.frame", frame("GZK-0001").getPath());
        try {
            jsObj.openScan(new JSONObject().put("onScanSuccess", "scanned").toString());
            Intent open = started();
            assertStarts(CaptureActivity.class, open);
            // No further input is given: setting the screen up is enough for the frame to be
            // decoded and the callback sent.
            CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, open).setup().get();
            JSONObject cb = callback();
            assertEquals("scanned", cb.getString("funcIndex"));
            assertEquals("GZK-0001", cb.getString("barcode"));

            jsObj.setScanDesc(new JSONObject().put("desc", "请扫描设备码").toString());
            waitFor(() -> ((TextView) scan.findViewById(R.id.explain)).getText().toString().equals("请扫描设备码"));
            jsObj.closeScan();
            waitFor(scan::isFinishing);
        } finally {
            System.clearProperty("stubs.camera.frame");
        }
    }

    /**
     * A form control; when value is null the "value" key is left out entirely rather than set to
     * null.
     */
    private static JSONObject control(String id, String type, String label, String value) throws Exception {
        JSONObject c = new JSONObject().put("id", id).put("type", type).put("label", label);
        return value == null ? c : c.put("value", value);
    }

    @Test
    public void aNativeFormGivesBackItsControlValuesTakesUpdatesAndCloses() throws Exception {
        jsObj.openPage(new JSONObject().put("pageId", "in").put("title", "入库").put("controls", new JSONArray()
                .put(control("code", "text", "条码", "GZK-0001")).put(control("qty", "number", "数量", null).put("onChange", "edited"))
                .put(control("ok", "checkbox", "合格", null)).put(control("who", "label", "检验员", "张三"))
                .put(control("note", "", "备注", null))) // no type: shown, but gives no value
                .put("buttons", new JSONArray().put(new JSONObject().put("buttonText", "保存").put("onClick", "save"))).toString());
        Intent open = started();
        assertStarts(PageActivity.class, open);
        clearCallback();
        PageActivity page = Robolectric.buildActivity(PageActivity.class, open).setup().get();
        assertEquals("about:blank", shadowOf(webview).getLastLoadedUrl()); // the page's own value is no edit
        LinearLayout rows = page.findViewById(R.id.page_layout);
        ((EditText) rows.getChildAt(1).findViewById(R.id.type_edittext)).setText(" 3 ");
        assertEquals("edited", callback().getString("funcIndex"));
        ((CheckBox) rows.getChildAt(2).findViewById(R.id.type_checkbox)).setChecked(true);

        // Values come back in the order of the requested ids, not of the rows; the checkbox gives
        // a JSON boolean and the text fields give strings.
        jsObj.getControlValues(new JSONObject().put("pageId", "in").put("ids", new JSONArray().put("qty").put("code").put("ok"))
                .put("callbackFunc", "values").toString());
        JSONObject cb = callback();
        assertEquals("values", cb.getString("funcIndex"));
        assertEquals("[\"3\",\"GZK-0001\",true]", cb.getJSONArray("values").toString());

        jsObj.updatePage(new JSONObject().put("pageId", "in").put("title", "入库 2").put("controls", new JSONArray()
                .put(new JSONObject().put("id", "code").put("value", "GZK-0002"))).toString());
        // This targets another pageId. The wait below still sees the first update's title, so this
        // page ignores it.
        jsObj.updatePage(new JSONObject().put("pageId", "out").put("title", "出库").toString()); // another page's
        waitFor(() -> ((TextView) page.findViewById(R.id.title)).getText().toString().equals("入库 2"));
        clearCallback();
        // btn1 is the page's first button. Its callback carries valueArray: every typed control in
        // row order, with the updated code. The control with no type is left out, so the array has
        // four entries.
        page.findViewById(R.id.btn1).performClick();
        cb = callback();
        assertEquals("save", cb.getString("funcIndex"));
        assertEquals("[\"GZK-0002\",\"3\",true,\"张三\"]", cb.getJSONArray("valueArray").toString());

        jsObj.closePage();
        waitFor(page::isFinishing);
    }

    @Test
    public void popPageClosesTheTopScreen() throws Exception {
        // A page with no controls or buttons is enough to test popPage.
        jsObj.openPage(new JSONObject().put("pageId", "in").put("title", "入库").toString());
        PageActivity page = Robolectric.buildActivity(PageActivity.class, started()).setup().get();
        jsObj.popPage();
        waitFor(page::isFinishing);
        // popPage finishes only the top screen; MainActivity stays open.
        assertFalse(main.isFinishing());
    }
}
