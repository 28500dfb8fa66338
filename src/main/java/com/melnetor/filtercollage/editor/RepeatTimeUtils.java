/*
 * Throttles repeated actions: isRepeatTooShort reports whether less than 400 ms (and more than 0
 * ms) passed since its previous call, and every call resets the static timestamp, so a steady
 * stream of fast calls keeps returning true.
 */
package com.melnetor.filtercollage.editor;

import java.util.Calendar;

public class RepeatTimeUtils {
	private static RepeatTimeUtils reTimeUtils = null;

	private static long lastTimeInMillis = 0;
	private static final long OFFSET_REPEAT = 400;

	public static synchronized RepeatTimeUtils getInstance() {
		if (reTimeUtils == null) {
			synchronized (RepeatTimeUtils.class) {
				reTimeUtils = new RepeatTimeUtils();
			}
		}
		return reTimeUtils;
	}

	public boolean isRepeatTooShort() {
		long curTime = Calendar.getInstance().getTimeInMillis();
		boolean isRepeatTooShort = (curTime - lastTimeInMillis < OFFSET_REPEAT)
				&& (curTime - lastTimeInMillis > 0);

		lastTimeInMillis = curTime;
		return isRepeatTooShort;
	}

}
