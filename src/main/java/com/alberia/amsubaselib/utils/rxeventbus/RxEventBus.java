/*
 * Wraps an RxJava PublishSubject so that each posted event reaches the subscribers present at that
 * moment, optionally narrowed to one type.
 */
package com.alberia.amsubaselib.utils.rxeventbus;

import rx.Observable;
import rx.subjects.PublishSubject;


public class RxEventBus {

    private final PublishSubject<Object> mBusSubject = PublishSubject.create();


    public void post(Object event) {
        mBusSubject.onNext(event);
    }


    public Observable<Object> observable() {
        return mBusSubject;
    }


    /**
     * ofType drops events that are not instances of eventType and casts the rest.
     */
    public <T> Observable<T> filteredObservable(Class<T> eventType) {
        return mBusSubject.ofType(eventType);
    }
}
