/*
 * Stand-in for com.qq.e.ads.banner.ADSize (GDT ad SDK).
 */
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
