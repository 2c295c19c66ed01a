package com.velbetec.speechtrainer.sp.ui.utilities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.Word;

import java.net.URI;
import java.util.List;

import org.welmemex.flowengine.FlowEngine;

public class WordFlashcardWebViewClient extends WebViewClient {
    Activity mActivity;

    public WordFlashcardWebViewClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        URI uri = URI.create(url);
        if (uri.getScheme().equals("sp")) {
            String[] pathComponents = uri.getPath().split("/");
            long unit_id = Long.parseLong(pathComponents[1]);
            int sentence_id = Integer.parseInt(pathComponents[2]);
            int word_id = Integer.parseInt(pathComponents[3]);
            // The cast requires the ready unit to be a SpeakingV3Unit.
            SpeakingV3Unit unit = (SpeakingV3Unit) UnitsProvider.getInstance().retreiveReadyUnit(unit_id);
            List<Word> words = unit.Vocabulary.getWords();
            // A flashcard is started for every vocabulary word whose id equals word_id.
            for (Word word : words) {
                if (word.getId() == word_id) {
                    /**
                     * Open word card.
                     */
                    Intent cardIntent = FlowEngine.getEngine().skipToStage(mActivity, mActivity.getIntent(), "flashcard");
                    cardIntent.putExtra("com.velbetec.speechtrainer.sp.SENTENCE_ID_KEY", sentence_id);
                    cardIntent.putExtra("com.velbetec.speechtrainer.sp.WORD_ID_KEY", word_id);
                    mActivity.startActivity(cardIntent);
                }
            }
            // The sp link is consumed even when no word matched, so the WebView never tries to
            // load it.
            return true;
        }
        return false;
    }
}
