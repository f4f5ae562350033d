/*
 * One point of a MyPolyline path, with its name, type, photo flag and onclick string.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class PathPosition implements Serializable {
    public double lng;
    public double lat;
    public String name;
    public String type; // 预警点
    public boolean need_photo; // 是否需要拍摄照片
    public String onclick;
}
