/*
 * A plain carrier with no logic: messageType tags the event, and any of the other public fields
 * may be left unset.
 */
package com.jalroto.amsu_lib_ble2.entity;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;

public class MessageEvent {

    public int testIndex;
    public String address, msg;
    public int singleValue;
    public int[] dataArray;
    public SynthesizeEntity Synthesize;
    public StatusConstants.MsgEventType messageType;
    public BleDevice bleDevice;

}
