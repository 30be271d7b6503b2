package com.jalroto.hx.entity;

/**
 * Plain fields with no Parcelable support.
 */
public class OtherStrEntity {

    public int heart;//心跳
    public int missBeat;//漏跳
    public int prematureBeat;//早博
    public int step;//步数
    public long timestamp;//采集步数的时间
    public int rmssd;//压力rmssd
}
