/*
 * Shares a bitmap as an image message through the WeChat open SDK. It first shrinks the bitmap
 * toward 216 KB with ImageUtils.compressImageForShare, then attaches a 150x150 PNG thumbnail. It
 * sends the request to the scene given by flag: 0 for a friend, 1 for Moments, as the Javadoc
 * states.
 */
package com.jalroto.hx.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WxShareUtils {

    private static final int THUMB_SIZE = 150;

    /**
     * 分享图片
     *
     * @param mContext 上下文
     * @param bmp      图片
     * @param flag     分享方式，0分享到微信好友，1分享到微信朋友圈
     */
    public static void sharePicture(Context mContext, Bitmap bmp, int flag) {
        bmp = ImageUtils.compressImageForShare(bmp);

        IWXAPI wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");

        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // Scaling to exactly 150x150 ignores aspect ratio, so a 300x150 image is squashed. The
        // thumbnail is made before the recycle below, because a recycled bitmap can no longer be
        // read.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // This may recycle the caller's own bitmap, because compressImageForShare can return it
        // unchanged. Callers must not draw bmp afterwards.
        bmp.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type followed by the current milliseconds, so each request
        // gets its own id.
        req.transaction = buildTransaction("imgshareappdata");
        req.message = msg;
        req.scene = flag;
        wxApi.sendReq(req);
    }

    public static byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private static String buildTransaction(final String type) {
        // A null type yields the timestamp alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + String.valueOf(System.currentTimeMillis());
    }

}
