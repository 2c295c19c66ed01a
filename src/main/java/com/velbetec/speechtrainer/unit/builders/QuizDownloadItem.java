/*
 * An ItemToDownload fixed to Quiz.xml, adding nothing else.
 */
package com.velbetec.speechtrainer.unit.builders;

public class QuizDownloadItem extends ItemToDownload {

    public QuizDownloadItem() {

        super("Quiz.xml");

    }
}
