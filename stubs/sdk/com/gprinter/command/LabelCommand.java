// Stand-in for the Gprinter SDK's LabelCommand: builds the TSPL label command stream byte by byte.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    private static final Charset GBK = Charset.forName("GBK");
    private final Vector<Byte> command = new Vector<>();

    public enum DIRECTION { FORWARD, BACKWARD }

    public enum MIRROR { NORMAL }

    /**
     * Only ROTATION_0 exists here; the SDK also has ROTATION_90, ROTATION_180 and ROTATION_270.
     */
    public enum ROTATION { ROTATION_0 }

    public enum BITMAP_MODE { OVERWRITE }

    public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }

    /**
     * Only one font here; the SDK's FONTTYPE lists several more.
     */
    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String name;

        FONTTYPE(String name) {
            this.name = name;
        }
    }

    /**
     * Only CODE128 here; the SDK defines many more symbologies, such as CODE39 and EAN13.
     */
    public enum BARCODETYPE {
        CODE128("128");
        final String name;

        BARCODETYPE(String name) {
            this.name = name;
        }
    }

    /** The barcode's human-readable line: EANBEL prints it (1). */
    public enum READABEL { EANBEL }

    /**
     * Only level L here; the SDK also has LEVEL_M, LEVEL_Q and LEVEL_H.
     */
    public enum EEC {
        LEVEL_L("L");
        final String level;

        EEC(String level) {
            this.level = level;
        }
    }

    /** The cash drawer pin: F5 is pin 5 (1). */
    public enum FOOT { F5 }

    public enum RESPONSE_MODE { ON }

    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm\r\n");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal() + "\r\n");
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addTear(EscCommand.ENABLE enable) {
        add("SET TEAR " + enable.name() + "\r\n");
    }

    public void addCls() {
        add("CLS\r\n");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.name + "\"," + degrees(rotation) + "," + (xScale.ordinal() + 1) + ","
                + (yScale.ordinal() + 1) + "," + quote(text) + "\r\n");
    }

    /**
     * The bitmap is scaled to nWidth dots wide, keeping its aspect, and sent one bit a dot, rows padded to whole
     * bytes. A dark opaque dot is a 0 bit (printed), anything else a 1.
     */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int nWidth, Bitmap bitmap) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * nWidth / bitmap.getWidth()));
        Bitmap scaled = bitmap.getWidth() == nWidth ? bitmap : Bitmap.createScaledBitmap(bitmap, nWidth, height, true);
        height = scaled.getHeight();
        int rowBytes = (nWidth + 7) / 8;
        int[] pixels = new int[nWidth * height];
        scaled.getPixels(pixels, 0, nWidth, 0, 0, nWidth, height);
        add("BITMAP " + x + "," + y + "," + rowBytes + "," + height + "," + mode.ordinal() + ",");
        for (int row = 0; row < height; row++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0xFF;
                for (int bit = 0; bit < 8 && b * 8 + bit < nWidth; bit++) {
                    int p = pixels[row * nWidth + b * 8 + bit];
                    int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                    if (Color.alpha(p) >= 128 && gray < 128) bits &= ~(0x80 >> bit);
                }
                command.add((byte) bits);
            }
        }
        add("\r\n");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation,
                             int narrow, int width, String content) {
        // The SDK's READABEL also has DISABLE, so this stub can never send 0 for the
        // human-readable line.
        add("BARCODE " + x + "," + y + ",\"" + type.name + "\"," + height + "," + (readable.ordinal() + 1) + ","
                + degrees(rotation) + "," + narrow + "," + width + "," + quote(content) + "\r\n");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String content) {
        add("QRCODE " + x + "," + y + "," + level.level + "," + cellWidth + ",A," + degrees(rotation) + ","
                + quote(content) + "\r\n");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies + "\r\n");
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval + "\r\n");
    }

    public void addCashdrwer(FOOT foot, int t1, int t2) {
        add("CASHDRAWER " + (foot.ordinal() + 1) + "," + t1 + "," + t2 + "\r\n");
    }

    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        add("SET RESPONSE " + mode.name() + "\r\n");
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    private static int degrees(ROTATION rotation) {
        return rotation.ordinal() * 90;
    }

    /** TSPL writes a double quote inside a string as \["]. */
    private static String quote(String s) {
        return "\"" + s.replace("\"", "\\[\"]") + "\"";
    }

    private void add(String s) {
        for (byte b : s.getBytes(GBK)) {
            command.add(b);
        }
    }
}
