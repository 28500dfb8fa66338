package com.melnetor.filtercollage.resource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * config.json is a JSON array of sub-paths, each relative to mRoot, and each becomes one Filter.
 */
public class FilterCategory extends TemplateEncrypt {
	private static final String LIST_FILE = "config.json";

	private List<Filter> mFilters = null;

	public FilterCategory(String path) {
		super(path);
	}

	public synchronized List<Filter> getFilters() {
		if (mFilters == null) {
			mFilters = new ArrayList<Filter>();
			try {
				JSONArray names = new JSONArray(loadStringFile(LIST_FILE));
				for (int i = 0; i < names.length(); i++) {
					mFilters.add(new Filter(mRoot + "/" + names.getString(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mFilters;
	}
}
