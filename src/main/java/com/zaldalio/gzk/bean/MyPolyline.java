/*
 * Holds one polyline to draw: a color string and the ordered PathPosition points it passes
 * through.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.List;

public class MyPolyline implements Serializable {
	public String color;
	public List<PathPosition> path;
}
