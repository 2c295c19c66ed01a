/*
 * Base for one downloadable resource: a fixed URL plus the text result set after fetching, which
 * stays null until then.
 */
package com.velbetec.speechtrainer.unit.builders;

public abstract class ItemToDownload {
	
	public static final String SUPPORT_MAIL = "support@mail.example";
	
	protected final String mUrl;
	private String mData = null;
	
	protected ItemToDownload(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setDownloadResult(String result) {
		mData = result;
	}
	
	public String getDownloadResult() {
		return mData;
	}

	/**
	 * Returns null by default, meaning no follow-up items; subclasses may override this.
	 */
	public ItemToDownload[] additionalItemsToDownload() {
		return null;
	}
}
