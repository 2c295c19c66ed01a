/*
 * Assembles a SpeakingV3Unit from four downloaded parts: interactive speaking dialogs, an optional
 * listening dialog, a quiz and a vocabulary. The constructor starts a download of the unit's
 * strings in the default locale. The base class then works through the queue from
 * getInitialItemsToDownload and passes each finished item to onItemDownloaded. That method keeps
 * each item in a field by type, including the listening and speaking fields inherited from
 * SpeakingUnitBuilderAlgorithm, and buildObject turns those results into the unit.
 */
package com.velbetec.speechtrainer.sp.unit.builders;

import android.text.TextUtils;

import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.MultiInteractiveDialog;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.Vocabulary;
import com.velbetec.speechtrainer.unit.builders.ItemToDownload;
import com.velbetec.speechtrainer.unit.builders.ListeningDownloadItem;
import com.velbetec.speechtrainer.unit.builders.QuizDownloadItem;
import com.velbetec.speechtrainer.unit.builders.SpeakingDownloadItem;
import com.velbetec.speechtrainer.unit.builders.SpeakingUnitBuilderAlgorithm;
import com.velbetec.speechtrainer.unit.builders.VocabularyDownloadItem;

import java.util.LinkedList;
import java.util.Queue;

public class SpeakingV3BuilderAlgorithm extends SpeakingUnitBuilderAlgorithm {

	
	protected QuizDownloadItem mQuizData = null;
	protected VocabularyDownloadItem mVocData = null;


    public SpeakingV3BuilderAlgorithm(UnitMetadata md) {
        super(md);
		UnitsProvider.getInstance().downloadStrings(md.Id,
				SpTrainerApplication.getLmsConnector().getDefaultLocale(), null);
	}

	@Override
	protected Queue<ItemToDownload> getInitialItemsToDownload() {
		// The speaking item is queued first, followed by listening, quiz and vocabulary.
		Queue<ItemToDownload> itemsToDownload = new LinkedList<ItemToDownload>();
		itemsToDownload.add(new SpeakingDownloadItem());
		itemsToDownload.add(new ListeningDownloadItem());
		itemsToDownload.add(new QuizDownloadItem());
		itemsToDownload.add(new VocabularyDownloadItem());
		return itemsToDownload;
	}

	@Override
	public Object buildObject() throws Exception {
		ListeningDialog dialog=null;

		// Listening is the only optional part. If its item never arrived or its result is empty,
		// the unit is built with a null listening dialog.
		if (mListeningData!=null && !TextUtils.isEmpty(mListeningData.getDownloadResult()))
			dialog = new ListeningDialog(mUnitMetadata.getStoragePath(), mListeningData.getDownloadResult());

		// The speaking, quiz and vocabulary results must all be present here, because their fields
		// are read without a null check.
		MultiInteractiveDialog interactiveDialogs = new MultiInteractiveDialog(mSpeakingData.getDownloadResult(),mUnitMetadata.getStoragePath());

		Quiz quiz = (Quiz) super.parseXML(Quiz.class, mQuizData.getDownloadResult());
		Vocabulary voc = (Vocabulary) super.parseXML(Vocabulary.class, mVocData.getDownloadResult());
		// The public constructor is used, so the coverage and last-score flags are both set to
		// true.
		return new SpeakingV3Unit(mUnitMetadata,dialog,interactiveDialogs,quiz,voc);
	}

	@Override
	protected void onItemDownloaded(ItemToDownload item) {
		// Any other item type is ignored, and a repeated type overwrites the field kept earlier.
		if (item instanceof ListeningDownloadItem) {
			mListeningData = (ListeningDownloadItem) item;
		} else if (item instanceof SpeakingDownloadItem) {
			mSpeakingData = (SpeakingDownloadItem) item;
		} else if (item instanceof QuizDownloadItem) {
			mQuizData = (QuizDownloadItem) item;
        } else if (item instanceof VocabularyDownloadItem) {
            mVocData = (VocabularyDownloadItem) item;
		}
	}




}
