/*
 * Thin wrappers over Glide: each starts a load tied to the given Context and puts the result into
 * the ImageView, from a URL, a file path or a drawable resource.
 */
package com.jalroto.hx.util.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * Glide 加载图片的几种常用方式
 */
public class GlideImgHelper {

    /** 网络头像，不做渐显动画（圆形头像控件上渐显会闪） */
    public static void loadAvatarImage(Context context, String url, ImageView imageView) {
        // DiskCacheStrategy.ALL keeps both the downloaded image and the resized image on disk, so
        // showing the same avatar again needs no new download.
        Glide.with(context).load(url).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }

    /** 本地图片原图 */
    public static void loadImage(Context context, String path, ImageView imageView) {
        Glide.with(context).load(new File(path)).into(imageView);
    }

    /** drawable 资源 */
    public static void loadDrawableImageView(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    /** 本地图片缩略图（先显示 1/10 大小） */
    public static void loadImageViewThumbnail(Context context, String path, ImageView imageView) {
        // centerCrop scales the image to fill the view and cuts off whatever overflows on the
        // longer side.
        Glide.with(context).load(new File(path)).thumbnail(0.1f).centerCrop().into(imageView);
    }
}
