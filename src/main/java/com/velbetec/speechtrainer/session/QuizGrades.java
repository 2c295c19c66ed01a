package com.velbetec.speechtrainer.session;

/**
 * The result of one quiz of a unit.
 */
public class QuizGrades {
	public final long UnitId;
	public final int TotalQuestions;
	public final int CorrectAnswers;
	public final long Time;

	public QuizGrades(long unitId, int totalQuestions, int correctAnswers, long time) {
		UnitId = unitId;
		TotalQuestions = totalQuestions;
		CorrectAnswers = correctAnswers;
		Time = time;
	}
}
