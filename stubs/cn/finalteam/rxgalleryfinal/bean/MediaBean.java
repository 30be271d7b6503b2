// Stand-in for RxGalleryFinal's MediaBean (cn.finalteam.rxgalleryfinal.bean): one image of the device gallery.
package cn.finalteam.rxgalleryfinal.bean;

public class MediaBean {

    private final String originalPath;

    public MediaBean(String originalPath) {
        this.originalPath = originalPath;
    }

    /** The file path of the image, as MediaStore lists it. */
    public String getOriginalPath() {
        return originalPath;
    }
}
