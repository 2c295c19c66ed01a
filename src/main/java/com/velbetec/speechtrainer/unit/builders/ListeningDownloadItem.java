/*
 * An ItemToDownload fixed to Listening.xml, adding nothing else.
 */
package com.velbetec.speechtrainer.unit.builders;

public class ListeningDownloadItem extends ItemToDownload {

    public ListeningDownloadItem() {

        super("Listening.xml");

    }
}
