/*
 * Stand-in for com.umeng.fb.model.Reply (Umeng feedback SDK): one message of the conversation.
 */
package com.umeng.fb.model;

public class Reply {
	public final String content;

	public Reply(String content) {
		this.content = content;
	}
}
