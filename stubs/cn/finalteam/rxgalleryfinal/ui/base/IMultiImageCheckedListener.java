// Stand-in for RxGalleryFinal's IMultiImageCheckedListener: told of each check in a multiple-choice picker.
package cn.finalteam.rxgalleryfinal.ui.base;

public interface IMultiImageCheckedListener {

    /** t is the MediaBean whose check changed. */
    void selectedImg(Object t, boolean isChecked);

    /** A check was refused because maxSize images are already chosen. */
    void selectedImgMax(Object t, boolean isChecked, int maxSize);
}
