// Stand-in for RxGalleryFinal (cn.finalteam.rxgalleryfinal, RxJava 2 line): configures the image picker and opens
// it. The picker (ui.GalleryPickerActivity) lists the device's images from MediaStore, lets the user check up to
// maxSize of them and hands the chosen ones to the subscriber as an ImageMultipleResultEvent.
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.BaseResultEvent;
import cn.finalteam.rxgalleryfinal.ui.GalleryPickerActivity;

import java.util.ArrayList;
import java.util.List;

public class RxGalleryFinal {

    private final Context context;
    private boolean multiple;
    private int maxSize = 1;
    private final ArrayList<String> selected = new ArrayList<>();
    private RxBusResultDisposable<? extends BaseResultEvent> subscriber;

    private RxGalleryFinal(Context context) {
        this.context = context;
    }

    public static RxGalleryFinal with(Context context) {
        return new RxGalleryFinal(context);
    }

    /** Images are the only media this picker lists. */
    public RxGalleryFinal image() {
        return this;
    }

    public RxGalleryFinal multiple() {
        multiple = true;
        return this;
    }

    public RxGalleryFinal maxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /** The images shown as already checked when the picker opens. */
    public RxGalleryFinal selected(List<MediaBean> list) {
        selected.clear();
        if (list != null) {
            for (MediaBean bean : list) {
                selected.add(bean.getOriginalPath());
            }
        }
        return this;
    }

    public RxGalleryFinal imageLoader(ImageLoaderType type) {
        return this;
    }

    public RxGalleryFinal subscribe(RxBusResultDisposable<? extends BaseResultEvent> subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    public void openGallery() {
        GalleryPickerActivity.setPendingSubscriber(subscriber);
        Intent intent = new Intent(context, GalleryPickerActivity.class);
        intent.putExtra(GalleryPickerActivity.EXTRA_MAX_SIZE, multiple ? maxSize : 1);
        intent.putStringArrayListExtra(GalleryPickerActivity.EXTRA_SELECTED, selected);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
