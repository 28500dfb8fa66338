/*
 * Forwards unchanged, so a name started in either class stops in the other.
 */
package com.melnetor.util;

/**
 * 耗时统计, 与DebugUtil共用同一份计时
 */
public class LogUtil {

	public static void startLogTime(String name) {
		DebugUtil.startLogTime(name);
	}

	public static void stopLogTime(String name) {
		DebugUtil.stopLogTime(name);
	}
}
