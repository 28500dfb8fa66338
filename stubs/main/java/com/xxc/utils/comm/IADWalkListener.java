/*
 * Stand-in for com.xxc.utils.comm.IADWalkListener (xxc feed ad SDK).
 */
package com.xxc.utils.comm;

import java.util.List;

public interface IADWalkListener {
	void onReceiveAdvertise(String placementId, List<ZXFAD> ads);
}
