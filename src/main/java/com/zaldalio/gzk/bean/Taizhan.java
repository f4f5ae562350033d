/*
 * Minimal id and name record; Weihuqu keeps a list of these as its items.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class Taizhan implements Serializable {
    public int id;
    public String name;

}
