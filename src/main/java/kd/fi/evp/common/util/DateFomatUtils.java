/*
 * Formats and parses dates with a new SimpleDateFormat on every call, so calls share no formatter
 * state.
 */
package kd.fi.evp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期与字符串按格式互转。
 */
public class DateFomatUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // Text that does not fit the pattern surfaces as an unchecked IllegalArgumentException
            // wrapping the ParseException.
            throw new IllegalArgumentException(e);
        }
    }
}
