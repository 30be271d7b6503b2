// Stand-in for the JPush core service (cn.jpush.android.service.JCommonService). With no push server to talk to
// it has nothing to run; it only answers a bind so that a subclass declared in the manifest works as a Service.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class JCommonService extends Service {

    private final IBinder binder = new Binder();

    public JCommonService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
