/*
 * Builder algorithm for speaking units. It queues a strings file, a listening dialog and a
 * speaking file, keeps the last two as they return, and registers each string resource with
 * StringsManager under the unit's id. buildObject builds whichever dialogs have text and passes
 * them to a SpeakingUnit, leaving the rest null.
 */
package com.velbetec.speechtrainer.unit.builders;

import android.text.TextUtils;

import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.MultiInteractiveDialog;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SpeakingUnitBuilderAlgorithm extends UnitBuilderAlgorithmBase {

	protected ListeningDownloadItem mListeningData = null;
	protected SpeakingDownloadItem mSpeakingData = null;

	public SpeakingUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
	}

	@Override
	protected Queue<ItemToDownload> getInitialItemsToDownload() {
		Queue<ItemToDownload> itemsToDownload = new LinkedList<ItemToDownload>();

		itemsToDownload.add(new StringsDownloadItem());
		itemsToDownload.add(new ListeningDownloadItem());
		itemsToDownload.add(new SpeakingDownloadItem());

		return itemsToDownload;
	}

	@Override
	protected void onItemDownloaded(ItemToDownload item) {
		
		if (item instanceof ListeningDownloadItem) {
			mListeningData = (ListeningDownloadItem) item;
			
		} else if (item instanceof SpeakingDownloadItem) {
			mSpeakingData = (SpeakingDownloadItem) item;
			
		} else if (item instanceof StringsDownloadItem) {
			final StringsDownloadItem strItem = (StringsDownloadItem) item;			
			final List<ResourceItemToDownload.Resource> values = strItem.getResourcesValues();
			for (ResourceItemToDownload.Resource value : values) {
				StringsManager.getInstance().onStringResourceAvailable(
						mUnitMetadata.Id, value.Id, value.Value);
			}
		}
	}

	/**
	 * Unlike the listening builder, a missing item or an empty or null result yields a null part
	 * instead of an exception. A unit may therefore lack the listening dialog, the interactive
	 * dialogs, or both.
	 */
	@Override
	public Object buildObject() throws Exception {		

		final ListeningDialog listen =
				mListeningData != null && !TextUtils.isEmpty(mListeningData.getDownloadResult())
				? new ListeningDialog(mUnitMetadata.getStoragePath(), mListeningData.getDownloadResult())
				: null;

		// The argument order here is text first, then storage path, the reverse of the
		// ListeningDialog constructor.
		final MultiInteractiveDialog dialog =
				mSpeakingData != null && !TextUtils.isEmpty(mSpeakingData.getDownloadResult())
				? new MultiInteractiveDialog(mSpeakingData.getDownloadResult(), mUnitMetadata.getStoragePath()) 
				: null;
				
		return new SpeakingUnit(mUnitMetadata, listen, dialog);

	}
}
