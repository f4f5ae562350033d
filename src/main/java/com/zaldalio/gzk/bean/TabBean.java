/*
 * Pairs a fragment class name, held as a string, with an int tab id; the constructor takes both.
 */
package com.zaldalio.gzk.bean;

public class TabBean {
    public String fragmentClassName; //命名空间名称
    public int tabId; //tab标签id

    public TabBean(String fragmentClassName, int tabId) {
        this.fragmentClassName = fragmentClassName;
        this.tabId = tabId;
    }
}
