/*
 * Only passes its context and attributes to EcgNewView's constructor, so all of its behaviour
 * comes from that class.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 实时心电图：蓝牙线程每次送来一组滤波后的采样点（addEcgOnGroupData），在该线程上画出，
 * 网格、扫描和换行与离线播放的 EcgNewView 相同。
 */
public class EcgView extends EcgNewView {

    public EcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
