/*
 * Download item for the fixed file name Vocabulary.xml.
 */
package com.velbetec.speechtrainer.unit.builders;

public class VocabularyDownloadItem extends ItemToDownload {

    public VocabularyDownloadItem() {

        super("Vocabulary.xml");

    }
}
