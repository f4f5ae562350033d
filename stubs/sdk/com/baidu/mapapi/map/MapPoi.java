// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.MapPoi (parameter type only).
package com.baidu.mapapi.map;

public final class MapPoi {
}
