/*
 * Lists a page's sort options with the onSort callback name.
 */
package com.zaldalio.gzk.bean;

import java.util.List;

public class WebSortBean {

    public List<String> sortList; //排序项集合
    public String onSort; //选中排序项事件回调，空则不执行
}
