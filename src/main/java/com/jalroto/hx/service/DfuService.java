/*
 * Hosts the DFU library's firmware-update service; tapping its progress notification opens
 * MainAct.
 */
package com.jalroto.hx.service;

import android.app.Activity;

import com.jalroto.hx.ui.main.MainAct;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * service for Dfu update
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainAct.class;
    }

}
