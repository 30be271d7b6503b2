package com.jalroto.amsu_lib_ble2.util;

/**
 * 心电显示比例
 */
public class EcgAccDataUtil {

    /** 百分之100的scale */
    public static double ECGSCALE_MODE_CURRENT = 1.0;
}
