package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One answer of a question: a string id, or an image.
 */
@Root(name = "Answer")
public class Answer {

	@Attribute(name = "answerStringId", required = false)
	private Integer textId;

	@Attribute(name = "image", required = false)
	private String image;

	public Integer getTextId() {
		return textId;
	}

	public String getImage() {
		return image;
	}

	@Override
	public String toString() {
		return "Answer " + textId + (image != null ? " " + image : "");
	}
}
