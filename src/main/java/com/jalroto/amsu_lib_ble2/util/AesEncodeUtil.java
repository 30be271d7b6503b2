package com.jalroto.amsu_lib_ble2.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 绑定用的用户ID加密: AES-128 (ECB, PKCS5 padding) of the user id, the form the device stores and
 * advertises back as its bind token.
 */
public class AesEncodeUtil {

    private static final String TAG = "AesEncodeUtil";
    private static final byte[] KEY = "hx-bind-user-key".getBytes(Charset.forName("UTF-8"));

    /**
     * @return the encrypted bytes (16 for ids up to 15 characters), or null when the id is empty
     * or encryption fails
     */
    public static byte[] encryptReturnBytes(String userId) {
        if (userId == null || userId.length() == 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(userId.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            return null;
        }
    }
}
