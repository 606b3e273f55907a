/*
 * Helpers for camera reply bytes and recorded video file names.
 */
package com.sylato.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AntsUtil {
	/** The little-endian int at the start of a camera reply. */
	public static int bytes2int(byte[] data) {
		// Masking with 0xff stops sign extension: {0x10, 0x27, 0, 0} gives 10000. An array of
		// fewer than four bytes throws.
		return (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
	}

	/** VID_yyyyMMdd_HHmmss.mp4 for the current time. */
	public static String getVedioFileNameWithTime() {
		return "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
	}
}
