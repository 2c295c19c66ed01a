/*
 * A strings item whose URL is the configured remote prefix, then /unitId/, then the locale's file
 * name. For example, unit 42 gives the prefix followed by /42/ and the file name.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.TrainerApplication;

public class RemoteStringsDownloadItem extends StringsDownloadItem {

	public RemoteStringsDownloadItem(String localeId, long unitId) {
		super(localeId,
			new StringBuilder(String.valueOf(TrainerApplication.getConfig().getRemoteStringsUrlPrefix()))
				.append('/')
				.append(unitId)
				.append('/')
				.append(getFileName(localeId))
				.toString());
	}
}
