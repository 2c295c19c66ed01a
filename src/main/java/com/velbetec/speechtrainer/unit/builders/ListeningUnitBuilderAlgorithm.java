/*
 * Builder algorithm for listening units. It queues a strings file, a listening dialog and a quiz,
 * keeps the last two as they come back, and passes string resources straight to StringsManager
 * under the unit's id. buildObject then parses the dialog relative to the unit's storage path and
 * the quiz as XML to produce a ListeningUnit.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ListeningUnitBuilderAlgorithm extends UnitBuilderAlgorithmBase {

	protected ListeningDownloadItem mListeningData = null;
	protected QuizDownloadItem mQuizData = null;

	public ListeningUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
	}

	@Override
	protected Queue<ItemToDownload> getInitialItemsToDownload() {
		LinkedList<ItemToDownload> itemsToDownload = new LinkedList<ItemToDownload>();

		itemsToDownload.add(new StringsDownloadItem());
		itemsToDownload.add(new ListeningDownloadItem());
		itemsToDownload.add(new QuizDownloadItem());

		return itemsToDownload;
	}

	/**
	 * Requires that both the listening and the quiz items reached onItemDownloaded. Otherwise the
	 * fields are null and this throws NullPointerException.
	 */
	@Override public Object buildObject() throws Exception {		

		final ListeningDialog listen = new ListeningDialog(mUnitMetadata.getStoragePath(), mListeningData.getDownloadResult());
		final Quiz quiz = (Quiz) super.parseXML(Quiz.class, mQuizData.getDownloadResult());
		
		return new ListeningUnit(mUnitMetadata, quiz, listen);

	}

	@Override
	protected void onItemDownloaded(ItemToDownload item) {
		
		if (item instanceof ListeningDownloadItem) {
			mListeningData = (ListeningDownloadItem) item;
			
		} else if (item instanceof QuizDownloadItem) {
			mQuizData = (QuizDownloadItem) item;
			
		} else if (item instanceof StringsDownloadItem) {
			// Each resource value is registered as soon as the strings item arrives, before the
			// unit is built.
			final StringsDownloadItem strItem = (StringsDownloadItem) item;			
			final List<ResourceItemToDownload.Resource> values = strItem.getResourcesValues();
			for (ResourceItemToDownload.Resource value : values) {
				StringsManager.getInstance().onStringResourceAvailable(
						mUnitMetadata.Id, value.Id, value.Value);
			}
		}
	}
}
