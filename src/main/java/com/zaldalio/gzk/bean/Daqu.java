/*
 * Serializable record holding an id, a name and a list of Weihuqu items.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.List;

public class Daqu implements Serializable{
	public int id;
	public String name;
	public List<Weihuqu> items;
}
