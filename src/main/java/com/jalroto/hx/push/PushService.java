/*
 * Subclasses JPush's JCommonService without adding any behaviour of its own.
 */
package com.jalroto.hx.push;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
