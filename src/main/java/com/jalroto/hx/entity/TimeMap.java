package com.jalroto.hx.entity;

/**
 * The same six types as ArhythmiaEntity, but as plain ints without time lists.
 */
public class TimeMap {

    public int arrest;//停搏
    public int vt;//室速
    public int pvc;//室性早博
    public int tachycardia;//心动过速
    public int apb;//房性早博
    public int bradycardia;//心动过缓
}
