/*
 * Stand-in for com.umeng.update.UmengUpdateListener (Umeng update SDK).
 */
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus 0 with the response, or 3 with null when there is no update data */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
