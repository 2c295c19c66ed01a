package com.velbetec.speechtrainer.unit;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Mapped by Simple XML from the unit's quiz file: the Question elements directly under Quiz.
 */
@Root(name = "Quiz")
public class Quiz {

	@ElementList(inline = true, entry = "Question")
	private List<Question> questions;

	public List<Question> getQuestions() {
		return questions;
	}
}
