/*
 * Maps a ReferredSentence XML element through Simple XML annotations to an id and a
 * comma-separated index string, which getAtIndices parses into numbers on every call.
 */
package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="ReferredSentence")
public class ReferredSentence {
	
	@Attribute(name="id")
	private int id;
	
	@Attribute(name="atIndices")
	private String atIndices;
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * There is no trimming, so "3,7" gives [3, 7], but "3, 7" or an empty string makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int[] getAtIndices() {
		String[] indicesAsStrings = this.atIndices.split(",");
		int[] indices = new int[indicesAsStrings.length];
		
		for (int i = 0; i < indicesAsStrings.length; i++) {
			indices[i] = Integer.parseInt(indicesAsStrings[i]);
		}
		return indices;
		
	}

	public void setAtIndices(String atIndices) {
		this.atIndices = atIndices;
	}
	

}
