/*
 * Stand-in for com.xxc.utils.comm.feeds.ZXFFeeds (xxc feed ad SDK), the members the app calls.
 * The ads are listed on this machine by the system property "xxc.feeds": entries separated by
 * ",", each "imageUrl" or "imageUrl|clickUrl"; none when unset. requestFeeds() answers the
 * registered listeners on the main looper with the placement "mid" of the params.
 */
package com.xxc.utils.comm.feeds;

import android.os.Handler;
import android.os.Looper;

import com.xxc.utils.comm.IADWalkListener;
import com.xxc.utils.comm.ZXFAD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZXFFeeds {
	private static final String FEEDS_PROPERTY = "xxc.feeds";
	private final List<IADWalkListener> mListeners = new ArrayList<IADWalkListener>();

	public ZXFFeeds(Map<String, Object> params) {
	}

	public void registAdListener(IADWalkListener listener) {
		mListeners.add(listener);
	}

	public void removeAdListener(IADWalkListener listener) {
		mListeners.remove(listener);
	}

	public void requestFeeds(final Map<String, Object> params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<ZXFAD> ads = new ArrayList<ZXFAD>();
				for (String entry : System.getProperty(FEEDS_PROPERTY, "").split(",")) {
					if (entry.trim().length() > 0) {
						String[] urls = entry.trim().split("\\|", 2);
						ads.add(new ZXFAD(urls[0], urls.length > 1 ? urls[1] : null));
					}
				}
				for (IADWalkListener listener : new ArrayList<IADWalkListener>(mListeners)) {
					listener.onReceiveAdvertise((String) params.get("mid"), ads);
				}
			}
		});
	}
}
