/*
 * One row or cell of a web list: left, right and detail text, each with its own font weight and
 * color, plus icon url and id, record id and unread count. copy moves every field from one item
 * onto another existing item.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class WebItemBean implements Serializable {

    private static final long serialVersionUID = 1L;
    public int unreadCount;
    public String leftData;
    public String rightData;
    public String detailData; //只有列表的情况，才有值,leftData显示在右边
    public String iconUrl;
    public String iconId;
    public String recordId;

    public String leftFontWeight;
    public String leftColor;
    public String rightFontWeight;
    public String rightColor;
    public String detailFontWeight;
    public String detailColor;

    public WebItemBean() {
        this.unreadCount = 0;
    }

    /**
     * Assigns field by field, so to keeps its own identity and shares the same strings as from. A
     * field added to the class must also be added here, or it will not be copied.
     */
    public static void copy(WebItemBean from, WebItemBean to) {
        to.detailData = from.detailData;
        to.iconId = from.iconId;
        to.iconUrl = from.iconUrl;
        to.leftData = from.leftData;
        to.recordId = from.recordId;
        to.rightData = from.rightData;
        to.unreadCount = from.unreadCount;
        to.leftFontWeight = from.leftFontWeight;
        to.leftColor = from.leftColor;
        to.rightFontWeight = from.rightFontWeight;
        to.rightColor = from.rightColor;
        to.detailFontWeight = from.detailFontWeight;
        to.detailColor = from.detailColor;
    }
}
