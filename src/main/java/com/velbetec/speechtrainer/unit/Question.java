/*
 * Maps a Question element with Simple XML: ids, an optional image and its answers, all optional,
 * plus getters, setters and a method that returns the answers in random order. Missing int
 * attributes stay 0, and a missing image or answer list stays null.
 */
package com.velbetec.speechtrainer.unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Question")
public class Question {
    @Attribute(name = "questionId", required = false)
    private int id;
    
    @Attribute(name = "questionStringId", required = false)
    private int stringId;

    @Attribute(name = "aboutSentenceId", required = false)
    private int aboutSentenceId;

    @Attribute(name = "image", required = false)
    private String image;

    /**
     * Inline means Answer elements sit directly inside Question with no wrapping list element.
     */
    @ElementList(inline = true, required = false)
    private List<Answer> answers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStringId() {
        return stringId;
    }

    public void setStringId(int stringId) {
        this.stringId = stringId;
    }

    public int getAboutSentenceId() {
        return aboutSentenceId;
    }

    public void setAboutSentenceId(int aboutSentenceId) {
        this.aboutSentenceId = aboutSentenceId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<Answer> getAnswers() {

        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    /**
     * Copies into a new list before shuffling, so the stored answers keep their order; when no
     * answers were set, answers is null and the loop throws NullPointerException.
     */
    public List<Answer> randomizeAnswersOrder() {
        List<Answer> ransomizedOrderdAnswers = new ArrayList<Answer>();
        for (Answer answer : answers)
            ransomizedOrderdAnswers.add(answer);
        Collections.shuffle(ransomizedOrderdAnswers);
        return ransomizedOrderdAnswers;
        }
}
