/*
 * Stand-in for the feedback screen of the Umeng feedback SDK (com.umeng.fb.ConversationActivity):
 * lists the developer replies held on this machine (see Conversation). Views are built in code.
 */
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.fb.model.DevReply;

public class ConversationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (DevReply reply : new FeedbackAgent(this).getDefaultConversation().getReplyList()) {
			TextView text = new TextView(this);
			text.setPadding(padding, padding, padding, padding);
			text.setText(reply.content);
			list.addView(text);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
