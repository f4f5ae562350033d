/*
 * Forms a serializable tree of areas, where each node's child list starts empty rather than null.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class AreaBean implements Serializable{

	private static final long serialVersionUID = -5979057361854744572L;
	public String name;
	public int areaId;
	public ArrayList<AreaBean> childAreas = new ArrayList<AreaBean>();

	@Override
	public String toString() {  
		return name;
	}
}
