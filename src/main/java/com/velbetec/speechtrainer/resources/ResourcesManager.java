/*
 * Looks up Android resource identifiers by name at run time, using the resources and package name
 * taken from the context given to the constructor.
 */
package com.velbetec.speechtrainer.resources;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public class ResourcesManager {

	public enum ResourceType {
		ID("id"),
		STRING("string"),
		DIMEN("dimen"),
		DRAWABLE("drawable"),
		;

		private String name;

		ResourceType(final String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}
	}

	private Resources resources;
	private String packageName;

	public ResourcesManager(final Context appContext) {
		this.resources = appContext.getResources();
		this.packageName = appContext.getPackageName();
	}

	/**
	 * Returns -1 for a null or empty name without calling Resources.getIdentifier, and otherwise
	 * returns that call's result, which is 0 when nothing matches. For example,
	 * getIdentifier("title", ResourceType.STRING) looks up string/title in this package.
	 */
	public int getIdentifier(final String resourceName, final ResourceType type) {
		int id = -1;
		if (!TextUtils.isEmpty(resourceName)) {
			id = this.resources.getIdentifier(resourceName, type.getName(), this.packageName);
		}
		return id;
	}

}
