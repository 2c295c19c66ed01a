/*
 * Stand-in for the Turkcell SDK's asset (a sellable item of an application).
 */
package com.ttech.turkcellsdk.model;

public class Asset {
	private final String mApplicationId;
	private final String mAssetId;

	public Asset(String applicationId, String assetId) {
		mApplicationId = applicationId;
		mAssetId = assetId;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public String getAssetId() {
		return mAssetId;
	}
}
