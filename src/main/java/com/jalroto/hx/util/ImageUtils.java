/*
 * Static helpers for images and Uris: checking that external storage is mounted, shrinking bitmaps
 * toward a JPEG size budget, loading an avatar or a placeholder into an ImageView, turning a
 * content or document Uri into a file path, and writing a bitmap into the cache directory. The
 * size-budget methods all work the same way. Each encodes the bitmap at JPEG quality 100 in memory
 * to measure it. If it is over budget, each divides both sides by the square root of the size
 * ratio through zoomImage, so the pixel count falls by the whole ratio. getPathFromUri chooses a
 * branch by document authority or Uri scheme, and for media, download and plain content Uris it
 * reads the "_data" column through queryAbsolutePath.
 */
package com.jalroto.hx.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.jalroto.hx.R;
import com.jalroto.hx.util.glide.GlideImgHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only (a separate state)
     * gives false.
     */
    public static boolean hasSdcard(){
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }

        return false;
    }
    /**
     * 按尺寸缩放压缩
     * @param bmp 原图
     * @return 缩放后的图片
     */
    private Bitmap imageZoom(Bitmap bmp) {
        // 设置想要的大下
        double desFileSize =1000;//压缩图片尺寸
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // length/1024 is integer division done before the widening to double, so fileSize is whole
        // kilobytes rounded down.
        double fileSize = baos.toByteArray().length/1024;
        if(fileSize> desFileSize){
            double sqrt = Math.sqrt(fileSize / desFileSize);
            double newWidth = bmp.getWidth() / sqrt;
            double newHeight = bmp.getHeight() / sqrt;
            bmp = zoomImage(bmp,newWidth,newHeight);
        }
        return bmp;

    }
    /**
     *
     * @param bitmap 所要转换的bitmap
     * @param newWidth 新的宽
     * @param newHeight 新的高
     * @return 指定宽高的bitmap
     */
    public static Bitmap zoomImage(Bitmap bitmap, double newWidth,
                                   double newHeight) {
        // 获取这个图片的宽和高
        float width = bitmap.getWidth();
        // Current dimensions are held as floats so the scale factors below are fractional ratios,
        // not integer quotients.
        float height = bitmap.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        // Each factor is the requested size over the current size, e.g. 2000 / 4000 = 0.5, and the
        // two sides may scale differently.
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The full source rectangle is drawn through the matrix, so the new bitmap's size is the
        // source size times the scale factors, with filtering on for smoother downscaling.
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width,
                (int) height, matrix, true);
    }

    /**
     * Returns imageUrl as given; a null or empty url shows the round_gray drawable instead of
     * loading anything.
     */
    public static String displayAvatarImage(Context context, String imageUrl,final ImageView imageView) {
        if (!TextUtils.isEmpty(imageUrl)) {
            GlideImgHelper.loadAvatarImage(context,imageUrl,imageView);
        } else {
            imageView.setImageResource(R.drawable.round_gray);
        }
        return imageUrl;
    }
    @SuppressLint("NewApi")
    public static String getPathFromUri(final Context context, final Uri uri) {

        if (uri == null) {
            return null;
        }

        // 4.4以后
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // External storage ids take the form "<volume>:<relative path>".
                // "primary:DCIM/a.jpg" maps to the primary external storage root plus
                // "/DCIM/a.jpg", and any other volume maps under /storage/<volume>/.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equals(type)) {
                    return Environment.getExternalStorageDirectory().getAbsolutePath()
                            .concat("/").concat(split[1]);
                }
                return "/storage/".concat(type).concat("/").concat(split[1]);
            }

            if ("com.android.providers.downloads.documents".equals(authority)) {
                String id = DocumentsContract.getDocumentId(uri);
                // A "raw:" id already holds the absolute path after the prefix, so stripping the
                // prefix is enough.
                if (id.startsWith("raw:")) {
                    return id.replaceFirst("raw:", "");
                }
                // Recent versions give ids such as "msf:12", which are not row numbers; such an id
                // gives null.
                if (!TextUtils.isDigitsOnly(id)) {
                    return null;
                }
                // A numeric id is used as the row id under public_downloads, and that row's
                // "_data" value is read.
                Uri contentUri = ContentUris
                        .withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                Long.parseLong(id));
                return queryAbsolutePath(context, contentUri);
            }

            if ("com.android.providers.media.documents".equals(authority)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Media ids look like "image:42": the type picks the images, video or audio table
                // and 42 becomes the row id. Any other type gives null.
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                contentUri = ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]));
                return queryAbsolutePath(context, contentUri);
            }

            // Documents from any other authority give null.
            return null;
        }

        // 非文档类型的 Uri
        String scheme = uri.getScheme();
        String data = null;
        // Non-document content Uris are queried directly and file Uris give their own path. Any
        // other scheme leaves data null.
        if ("content".equals(scheme)) {
            data = queryAbsolutePath(context, uri);
        } else if ("file".equals(scheme)) {
            data = uri.getPath();
        }
        return data;
    }

    /**
     * Reads the "_data" column of the first row the resolver returns. No cursor, an empty result
     * or any exception (only printed) gives null, and the cursor is always closed in finally.
     */
    public static String queryAbsolutePath(final Context context, final Uri uri) {
        final String column = "_data";
        final String[] projection = new String[]{column};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static Bitmap compressImage(Bitmap bmp) {
        // 设置想要的大下
        double desFileSize =512;//压缩图片尺寸
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        double fileSize = baos.toByteArray().length/1024;
        // Example: 2048 KB against a 512 KB budget gives a ratio of 4 and a sqrt of 2, so
        // 4000x3000 becomes 2000x1500. The result is not measured again, so the output is not
        // guaranteed to be at or under the budget.
        if(fileSize> desFileSize){
            double sqrt = Math.sqrt(fileSize / desFileSize);
            double newWidth = bmp.getWidth() / sqrt;
            double newHeight = bmp.getHeight() / sqrt;
            bmp = zoomImage(bmp,newWidth,newHeight);
        }

        return bmp;

    }

    public static Bitmap compressImageForShare(Bitmap bmp) {
        // 设置想要的大下
        double desFileSize =216;//压缩图片尺寸
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        double fileSize = baos.toByteArray().length/1024;
        // Same one-pass shrink as compressImage, with a 216 KB budget.
        if(fileSize> desFileSize){
            double sqrt = Math.sqrt(fileSize / desFileSize);
            double newWidth = bmp.getWidth() / sqrt;
            double newHeight = bmp.getHeight() / sqrt;
            bmp = zoomImage(bmp,newWidth,newHeight);
        }

        return bmp;

    }

    /**
     * 保存图片到本地。
     */
    public static File saveBitmapFile(Bitmap bitmap, Context context) {
        // The file name comes from the current time in milliseconds, inside the app cache
        // directory.
        String path = context.getCacheDir() + "/" + System.currentTimeMillis() + ".png";
        File file = new File(path);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);//将图片压缩到流中
            bos.flush();
        } catch (IOException e) {
            // On IOException the trace is printed and the File is still returned, so callers
            // cannot assume it exists or is complete.
            e.printStackTrace();
        }

        Log.i("file", "file:" + file + ",path:" + file.getAbsolutePath());
        return file;
    }
}
