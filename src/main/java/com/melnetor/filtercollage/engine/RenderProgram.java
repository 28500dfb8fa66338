package com.melnetor.filtercollage.engine;

import com.melnetor.filtercollage.resource.Filter;

/**
 * Draws a texture to the screen. The screen's y axis runs opposite to the textures', so the
 * picture is flipped to stand upright.
 */
public class RenderProgram extends FilterProgram {
	private static final float[] TEX_COORDS = { 0, 1, 1, 1, 0, 0, 1, 0 };

	public RenderProgram(Filter filter) {
		super(filter, TEX_COORDS);
	}
}
