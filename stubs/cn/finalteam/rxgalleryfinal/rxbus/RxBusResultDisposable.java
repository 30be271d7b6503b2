// Stand-in for RxGalleryFinal's RxBusResultDisposable (RxJava 2): the observer that receives the picker's result.
package cn.finalteam.rxgalleryfinal.rxbus;

import android.util.Log;

import cn.finalteam.rxgalleryfinal.rxbus.event.BaseResultEvent;
import io.reactivex.observers.DisposableObserver;

public abstract class RxBusResultDisposable<T extends BaseResultEvent> extends DisposableObserver<T> {

    protected abstract void onEvent(T t) throws Exception;

    @Override
    public void onNext(T t) {
        try {
            onEvent(t);
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e("RxGalleryFinal", "result subscriber failed", e);
    }

    @Override
    public void onComplete() {
    }
}
