/*
 * Serializable holder of label print settings (size, gap, offset, direction, copy count) plus an
 * ordered list of nested BCmd entries, each carrying a position, font number, type string, content
 * and bar dimensions.
 */
package com.zaldalio.gzk.printer;

import java.io.Serializable;
import java.util.List;

public class Barcode implements Serializable {
    private static final long serialVersionUID = 1L;
    public int width;
    public int height;
    public int gap;
    public int offset;
    public int direction;
    public int printNum;
    /**
     * May be null, and toString then prints "null"; BCmd overrides no toString, so each entry
     * prints as its class name and hash code.
     */
    public List<BCmd> cmdList;

    public static class BCmd implements Serializable {
        private static final long serialVersionUID = 1L;
        public int fontType;
        public int startX;
        public int startY;
        public String type;
        public String content;
        public int barHeight;
        public int barWidth;
        public int barNarrow;
    }

    @Override
    public String toString() {
        return "Barcode{" +
                "width=" + width +
                ", height=" + height +
                ", gap=" + gap +
                ", offset=" + offset +
                ", direction=" + direction +
                ", printNum=" + printNum +
                ", cmdList=" + cmdList +
                '}';
    }
}
