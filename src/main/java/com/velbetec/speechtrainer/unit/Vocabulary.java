package com.velbetec.speechtrainer.unit;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Mapped by Simple XML from Vocabulary.xml: the unit's key words.
 */
@Root(name = "Vocabulary")
public class Vocabulary {

	@ElementList(inline = true, entry = "Word", required = false)
	private List<Word> words = new ArrayList<Word>();

	public List<Word> getWords() {
		return words;
	}
}
