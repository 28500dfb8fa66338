/*
 * MaskFactory is a fixed static registry of the four mask categories under "masks/". The CATE_
 * constants are positions in MASK_CATES, and both getters hand out the same shared MaskCategory
 * instances.
 */
package com.melnetor.filtercollage.resource;

public class MaskFactory {

	private static final String PATH_FILTE_ROOT = "masks/";
	private static final String PATH_CATE_BASIC = PATH_FILTE_ROOT + "basic";
	private static final String PATH_CATE_OBJECT = PATH_FILTE_ROOT + "object";
	private static final String PATH_CATE_WORD = PATH_FILTE_ROOT + "word";
	private static final String PATH_CATE_ROMANTIC = PATH_FILTE_ROOT + "romantic";
	
	public static final int CATE_BASIC = 0;
	public static final int CATE_OBJECT = 1;
	public static final int CATE_ROMANTIC = 2;
	public static final int CATE_WORD = 3;

	/**
	 * The array order must match the CATE_ values. For example, CATE_ROMANTIC is 2, so the
	 * romantic category is the third element, even though its path constant is declared last.
	 */
	private static final MaskCategory[] MASK_CATES = {
		new MaskCategory(PATH_CATE_BASIC),
		new MaskCategory(PATH_CATE_OBJECT),
		new MaskCategory(PATH_CATE_ROMANTIC),
		new MaskCategory(PATH_CATE_WORD),
	};

	public static MaskCategory[] getMasks(){
		return MASK_CATES;	
	}
	
	/**
	 * There is no range check: a value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static MaskCategory getMasks(int cate){
		return MASK_CATES[cate];
	}
}
