/*
 * Formats dates and pads fixed-width receipt columns.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    /** 毫秒时间转为 yyyy-MM-dd HH:mm:ss */
    public static String getTimeForString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    /** 文字左侧补空格到 width 位（小票右对齐的列） */
    public static String getContentText(String text, int width) {
        StringBuilder builder = new StringBuilder();
        // Text at or over width gets no padding and is not cut; for example "12.50" with width 8
        // gets three leading spaces.
        for (int i = text.length(); i < width; i++) {
            builder.append(' ');
        }
        return builder.append(text).toString();
    }
}
