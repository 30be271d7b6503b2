// Stand-in for RxGalleryFinal's ImageLoaderType: which image loader the picker should use. The stand-in picker
// decodes its thumbnails itself whatever is chosen.
package cn.finalteam.rxgalleryfinal.imageloader;

public enum ImageLoaderType {
    GLIDE
}
