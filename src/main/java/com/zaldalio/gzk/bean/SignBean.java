/*
 * Plain serializable record of one SignBean entry: id, address, longitude and latitude, display
 * location, user_id, qiandaoriqi, qiandaoshijian, type and desc, with no logic.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class SignBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String address;
    public double longitude;
    public double latitude;
    public String foreign_display_location;
    public int user_id;
    public String qiandaoriqi;
    public String qiandaoshijian;
    public String type;
    public String desc;
}
