/*
 * Assembles a PronunciationUnit from downloaded parts. The constructor starts a download of the
 * unit's strings in the LMS connector's default locale. The base class then fetches the items
 * queued by getInitialItemsToDownload and hands each finished one to onItemDownloaded, which keeps
 * it by type. buildObject turns the kept listening data and quiz XML into the unit.
 */
package com.velbetec.speechtrainer.sp.unit.builders;

import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.PronunciationUnit;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.ItemToDownload;
import com.velbetec.speechtrainer.unit.builders.ListeningDownloadItem;
import com.velbetec.speechtrainer.unit.builders.QuizDownloadItem;
import com.velbetec.speechtrainer.unit.builders.UnitBuilderAlgorithmBase;

import java.util.LinkedList;
import java.util.Queue;

public class PronunciationUnitBuilderAlgorithm extends UnitBuilderAlgorithmBase {

	protected ListeningDownloadItem mListeningData = null;
	protected QuizDownloadItem mQuizData = null;

	public PronunciationUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
		UnitsProvider.getInstance().downloadStrings(md.Id,
				SpTrainerApplication.getLmsConnector().getDefaultLocale(), null);
	}

	@Override
	protected Queue<ItemToDownload> getInitialItemsToDownload() {
		// The listening item is queued before the quiz, and buildObject needs both of them.
		LinkedList<ItemToDownload> itemsToDownload = new LinkedList<ItemToDownload>();
		itemsToDownload.add(new ListeningDownloadItem());
		itemsToDownload.add(new QuizDownloadItem());
		return itemsToDownload;
	}

	@Override
	protected void onItemDownloaded(ItemToDownload item) {
		// Items of any other type are ignored, and a later item of the same type replaces the
		// earlier one.
		if (item instanceof ListeningDownloadItem) {
			mListeningData = (ListeningDownloadItem) item;
		} else if (item instanceof QuizDownloadItem) {
			mQuizData = (QuizDownloadItem) item;
		}
	}

	@Override
	public Object buildObject() throws Exception {
		// Both fields start as null, so this must run only after both items have arrived. The
		// listening result is paired with the unit's storage path, and the quiz result is parsed
		// as XML into a Quiz.
		ListeningDialog listen = new ListeningDialog(mUnitMetadata.getStoragePath(),
				mListeningData.getDownloadResult());
		Quiz quiz = (Quiz) super.parseXML(Quiz.class, mQuizData.getDownloadResult());
		return new PronunciationUnit(mUnitMetadata,quiz,listen);
	}



}
