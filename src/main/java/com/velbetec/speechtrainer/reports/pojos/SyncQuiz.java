/*
 * Simple XML reads both required attributes. The Java field names differ from the XML names, so
 * the annotations alone tie them together.
 */
package com.velbetec.speechtrainer.reports.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Quiz result read from a sync Result: <Quiz questions_answered=".." correct_answers=".."/>.
 */
@Root(name="Quiz")
public class SyncQuiz {

    @Attribute(name="questions_answered")
    private int totalQuestions;

    @Attribute(name="correct_answers")
    private int correctAnswers;

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public int getCorrectAnswers() {
        return correctAnswers;
    }
}
