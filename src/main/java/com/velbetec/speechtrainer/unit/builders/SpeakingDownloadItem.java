/*
 * An ItemToDownload fixed to Speaking.xml, adding nothing else.
 */
package com.velbetec.speechtrainer.unit.builders;

public class SpeakingDownloadItem extends ItemToDownload {

    public SpeakingDownloadItem() {

        super("Speaking.xml");

    }
}
