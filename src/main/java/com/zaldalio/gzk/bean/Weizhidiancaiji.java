/*
 * Flat serializable record of one Weizhidiancaiji entry: strings for names, types, descriptions
 * and dates, doubles for the lengths, distance and coordinates, and the user id. It has no logic,
 * and the date strings are stored as given.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class Weizhidiancaiji implements Serializable {
    public String name;
    public String type;
    public String weizhimiaoshu;
    public String diangan_; //N、H2、CO2、O2、 CO、 CH4、H2S
    public String anzhuangriqi;
    public String datetime;
    public String biaozhuanghao;
    public String caozuokaishishijian;
    public String caozuojieshushijian;
    public double fanglanchangdu;
    public double lijifangjuli;
    public String bianhao;
    public double latitude;
    public double longitude;
    public String jietouhe;
    public String fushefangshi;
    public String guanglanxinghao;
    public String renjing;
    public String xiujianriqi;
    public String shangcishuaxinriqi;
    public int user_id;
}
