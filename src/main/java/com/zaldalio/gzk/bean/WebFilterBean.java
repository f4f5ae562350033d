/*
 * Groups a page's filter items with the onFilter callback name.
 */
package com.zaldalio.gzk.bean;

import java.util.List;

public class WebFilterBean {

    public List<WebFilterItemBean> listBean; //过滤项集合
    public String onFilter; // 空则不回调
}
