package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page: its controls in ctrlList and its buttons in btnList. Both lists start empty rather
 * than null, so they can be added to at once.
 */
public class PageBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String pageId; //页面id
    public String title; //页面标题
    public List<ControlItem> ctrlList = new ArrayList<>();
    public List<ConfirmBean.BtnItem> btnList = new ArrayList<>();

    /**
     * One control on the page; type holds one of the names listed below. valueList and displayList
     * start null, while readonly starts false and visible starts true.
     */
    public static class ControlItem implements Serializable {
        private static final long serialVersionUID = 1L;
        // input text password textarea datetime date
        // singleselect single_hlist multiselect multiselect_hlist
        // double_hlist
        // radio checkbox
        public String type; // 控件类型
        public String id; // 控件唯一id
        public String label; // 控价标签
        public String placeholder; // 默认提示信息
        public boolean readonly = false; // 是否只读
        public boolean visible = true;
        public String value; //当前值
        public List<String> valueList; //下拉列表、多选列表使用
        public boolean multiSelect = false; //表示多级选择使用
        public String displayValue; //输入框显示值
        public String onClick; //控件被点击的事件回调js方法名
        public String onChange; //控件值被改变的回调js方法名
        public List<String> displayList; //多选列表控件使用
    }
}
