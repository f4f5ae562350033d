/*
 * Named group with an id that holds a list of Taizhan items.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.List;

public class Weihuqu implements Serializable {
    public int id;
    public String name;
    public List<Taizhan> items;
}
