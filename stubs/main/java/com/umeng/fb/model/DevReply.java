/*
 * Stand-in for com.umeng.fb.model.DevReply (Umeng feedback SDK): a reply from the developer.
 */
package com.umeng.fb.model;

public class DevReply extends Reply {
	public DevReply(String content) {
		super(content);
	}
}
