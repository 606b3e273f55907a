/*
 * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the device's default time zone.
 */
package com.sylato.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String formatToNormalStyle(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
