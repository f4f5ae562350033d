/*
 * Plain pair of name and address strings with no logic of its own.
 */
package com.zaldalio.gzk.bean;

public class PrintBean {
    public String name;
    public String address;
}
