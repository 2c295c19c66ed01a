/*
 * Simple XML fills these fields from a Word element's attributes and inline ReferredSentence
 * children; the class only hands them back through getters, with no checks or conversion.
 */
package com.velbetec.speechtrainer.unit;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A key word of the vocabulary and the sentences (and word positions in them) that use it.
 */
@Root(name = "Word")
public class Word {

	/**
	 * Only id and text are required; description and picture stay null when their attributes are
	 * absent.
	 */
	@Attribute(name = "id")
	private int id;

	@Attribute(name = "text")
	private String text;

	@Attribute(name = "description", required = false)
	private String description;

	@Attribute(name = "picture", required = false)
	private String picture;

	/**
	 * The initial empty list remains when a word has no ReferredSentence children.
	 */
	@ElementList(inline = true, entry = "ReferredSentence", required = false)
	private List<ReferredSentence> referredSentence = new ArrayList<ReferredSentence>();

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public String getPicture() {
		return picture;
	}

	public List<ReferredSentence> getReferredSentence() {
		return referredSentence;
	}
}
