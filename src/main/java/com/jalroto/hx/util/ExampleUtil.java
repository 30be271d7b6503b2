/*
 * Checks whether a string is blank; trim() also removes tabs and newlines, so a string of only
 * those counts as empty.
 */
package com.jalroto.hx.util;

/**
 * 推送消息用的小工具
 */
public class ExampleUtil {

    /** null、空串或只有空白时为空 */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
