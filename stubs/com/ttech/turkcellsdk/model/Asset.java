/*
 * Stand-in for the Turkcell SDK's asset (a sellable item of an application).
 */
package com.ttech.turkcellsdk.model;

public class Asset {

	public Asset(String applicationId, String assetId) {
	}
}
