/*
 * Builds one FilterCategory for each FILTER_PATH entry, in that order, and draws random filters
 * from all of them.
 */
package com.melnetor.filtercollage.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FilterFactory {

	/**
	 * 滤镜分类的目录，顺序即界面上的顺序（前面另有"原图"一项）
	 */
	public static final String[] FILTER_PATH = {
		"filters/Classic",
		"filters/Film",
	};

	public static FilterCategory[] createFilters() {
		FilterCategory[] cates = new FilterCategory[FILTER_PATH.length];
		for (int i = 0; i < cates.length; i++) {
			cates[i] = new FilterCategory(FILTER_PATH[i]);
		}
		return cates;
	}

	/**
	 * n filters drawn at random from all categories; the same filter may come more than once.
	 */
	public static Filter[] createRandomFilters(int n) {
		// Each call makes fresh categories, so every config.json is parsed again.
		List<Filter> all = new ArrayList<Filter>();
		for (FilterCategory cate : createFilters()) {
			all.addAll(cate.getFilters());
		}
		Random random = new Random();
		Filter[] filters = new Filter[n];
		for (int i = 0; i < n; i++) {
			// Picks are uniform with replacement: with 20 filters in all, each pick can be any of
			// the 20. An empty pool makes nextInt throw.
			filters[i] = all.get(random.nextInt(all.size()));
		}
		return filters;
	}
}
