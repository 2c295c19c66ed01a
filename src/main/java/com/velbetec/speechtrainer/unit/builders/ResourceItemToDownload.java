package com.velbetec.speechtrainer.unit.builders;

import java.util.List;

/**
 * An item whose content is a list of numbered resources, such as a unit's strings.
 */
public abstract class ResourceItemToDownload extends ItemToDownload {

	public static class Resource {
		public final int Id;
		public final String Value;

		public Resource(int id, String value) {
			Id = id;
			Value = value;
		}
	}

	protected ResourceItemToDownload(String url) {
		super(url);
	}

	public abstract List<Resource> getResourcesValues();
}
