/*
 * Keeps row views built by a subclass in a SparseArray keyed by position, and getView hands them
 * back, ignoring the convertView the framework passes in. A subclass must call cache for a
 * position before that row is shown.
 */
package com.velbetec.speechtrainer.sp.ui.views;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CustomBaseAdapter extends BaseAdapter {

	private SparseArray<View> cache = new SparseArray<View>();

	@Override
	public View getView(int position, View child, ViewGroup parent) {
		return cache.get(position);
	}

	protected void cache(int position, View v) {
		cache.append(position, v);

	}

	/**
	 * Checks positions 0 to getCount()-1 for a cached view equal to v and stores v again under the
	 * first matching position.
	 */
	public void cacheExistingView(View v) {
		for (int i = 0;i<getCount();i++) {
			View currentView =  cache.get(i);
			if (currentView != null && currentView.equals(v)) {
				cache.remove(i);
				cache.append(i, v);
				break;
			}
		}
	}

	public View getViewFromCache(int position) {
		return cache.get(position);
	}
}
