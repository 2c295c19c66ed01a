/*
 * Carries quiz results for Gson serialization, passing "quiz" to the BaseReport constructor and
 * writing unit_id, correct_answers and questions_answered from values set through the setters.
 */
package com.velbetec.speechtrainer.reports.pojos;

import com.google.gson.annotations.SerializedName;

public class QuizReport extends BaseReport {

    @SerializedName("unit_id")
    private long unitId;

    @SerializedName("correct_answers")
    private int correctAnswers;

    /**
     * The JSON key is questions_answered even though the field and its accessors use the singular
     * questionAnswered, because the key comes only from the annotation.
     */
    @SerializedName("questions_answered")
    private int questionAnswered;

    public QuizReport() {
        super("quiz");
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(final long unitId) {
        this.unitId = unitId;
    }

    public int getCorrectAnswers() {
        return correctAnswers;
    }

    public void setCorrectAnswers(final int correctAnswers) {
        this.correctAnswers = correctAnswers;
    }

    public int getQuestionAnswered() {
        return questionAnswered;
    }

    public void setQuestionAnswered(final int questionAnswered) {
        this.questionAnswered = questionAnswered;
    }
}
