/*
 * Stand-in for com.umeng.fb.model.Conversation (Umeng feedback SDK), the members the app calls.
 * The developer replies are held on this machine: the system property "umeng.fb.replies", one
 * reply a line. sync() answers on the main looper with the replies it has not answered before
 * (their count is kept in the "umeng_fb_conversation" preferences). No user reply is ever sent.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	private static final String REPLIES_PROPERTY = "umeng.fb.replies";
	private static final String PREFERENCE_NAME = "umeng_fb_conversation";
	private static final String KEY_SEEN = "dev_reply_seen";
	private final SharedPreferences mPreference;

	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replys);

		void onSendUserReply(List<Reply> replys);
	}

	public Conversation(Context context) {
		mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** 本机保存的全部开发者回复 */
	public List<DevReply> getReplyList() {
		List<DevReply> replys = new ArrayList<DevReply>();
		String text = System.getProperty(REPLIES_PROPERTY, "");
		for (String line : text.split("\n")) {
			if (line.trim().length() > 0) {
				replys.add(new DevReply(line.trim()));
			}
		}
		return replys;
	}

	public void sync(final SyncListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<DevReply> all = getReplyList();
				int seen = Math.min(mPreference.getInt(KEY_SEEN, 0), all.size());
				mPreference.edit().putInt(KEY_SEEN, all.size()).commit();
				listener.onReceiveDevReply(new ArrayList<DevReply>(all.subList(seen, all.size())));
				listener.onSendUserReply(new ArrayList<Reply>());
			}
		});
	}
}
