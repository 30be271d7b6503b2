package com.jalroto.amsu_lib_ble2.entity;

import com.jalroto.amsu_lib_ble2.view.BindDialog;

/**
 * 绑定进度的一行: its step, its text and whether it is done.
 */
public class BleBind {

    public BindDialog.BindProgress bindProgress;
    public String content;
    public boolean state;

    public BleBind(BindDialog.BindProgress bindProgress, String content, boolean state) {
        this.bindProgress = bindProgress;
        this.content = content;
        this.state = state;
    }
}
