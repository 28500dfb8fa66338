package com.melnetor.util;

import android.os.Build;

public class Models {

	/**
	 * Build.MODEL with spaces as underscores, e.g. "Lenovo A398t+" gives "Lenovo_A398t+".
	 */
	public static String getModel() {
		return Build.MODEL.replace(' ', '_');
	}
}
