package com.melnetor.share;

import java.util.Locale;

public class Util {

	/**
	 * True when the device language is Chinese (zh, any region).
	 */
	public static boolean isChinese() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}
}
