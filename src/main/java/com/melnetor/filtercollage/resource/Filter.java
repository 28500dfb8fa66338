package com.melnetor.filtercollage.resource;

/**
 * A filter is a folder holding fragment.glsl (and vertex.glsl when it needs its own), plus a
 * thumbnail. The built-in passes live under shaders/.
 */
public class Filter extends TemplateEncrypt {
	// 直接输出原图，其vertex.glsl是公用的顶点着色器
	public static final Filter EMPTY = new Filter("shaders/empty");
	// 以下三个的强度为0到1，0.5为不变
	public static final Filter BRIGHTNESS = new Filter("shaders/brightness");
	public static final Filter CONTRAST = new Filter("shaders/contrast");
	public static final Filter SATURATION = new Filter("shaders/saturation");
	// 按uMVPMatrix变换widget的掩码
	public static final Filter TRANSFORM = new Filter("shaders/transform");

	public Filter(String path) {
		super(path);
	}
}
