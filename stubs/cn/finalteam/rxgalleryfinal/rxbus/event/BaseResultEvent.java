// Stand-in for RxGalleryFinal's BaseResultEvent: what the picker hands to its subscriber.
package cn.finalteam.rxgalleryfinal.rxbus.event;

public interface BaseResultEvent {
}
