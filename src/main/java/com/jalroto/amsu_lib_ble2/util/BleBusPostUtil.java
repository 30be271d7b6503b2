package com.jalroto.amsu_lib_ble2.util;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;

import org.greenrobot.eventbus.EventBus;

/**
 * 发送总线消息: wraps the values into a MessageEvent and posts it on the default EventBus.
 */
public class BleBusPostUtil {

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int value, String address) {
        MessageEvent event = create(type);
        event.singleValue = value;
        event.address = address;
        post(event);
    }

    /** The string is an address for RELEASE, Clear and Light, a text for the others. */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, String msg) {
        MessageEvent event = create(type);
        event.msg = msg;
        event.address = msg;
        post(event);
    }

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, BleDevice bleDevice) {
        MessageEvent event = create(type);
        event.bleDevice = bleDevice;
        if (bleDevice != null) {
            event.address = bleDevice.getMac();
        }
        post(event);
    }

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int value) {
        MessageEvent event = create(type);
        event.singleValue = value;
        post(event);
    }

    /** First value goes to singleValue, second to testIndex. */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int value, int value2) {
        MessageEvent event = create(type);
        event.singleValue = value;
        event.testIndex = value2;
        post(event);
    }

    public static void postBleDataOnBus(StatusConstants.MsgEventType type, SynthesizeEntity entity) {
        MessageEvent event = create(type);
        event.Synthesize = entity;
        post(event);
    }

    private static MessageEvent create(StatusConstants.MsgEventType type) {
        MessageEvent event = new MessageEvent();
        event.messageType = type;
        return event;
    }

    private static void post(MessageEvent event) {
        EventBus.getDefault().post(event);
    }
}
