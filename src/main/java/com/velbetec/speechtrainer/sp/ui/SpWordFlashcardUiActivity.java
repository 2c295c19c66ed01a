/*
 * Shows a flashcard for one vocabulary word of the current unit, chosen by word and sentence ids
 * passed as intent extras. The views are bound once in onCreate but filled on every onResume, so
 * the card is rebuilt from the intent each time it returns to the foreground. A zoom animation
 * plays on opening and again on finish.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.Word;

import java.util.List;

public class SpWordFlashcardUiActivity  extends com.velbetec.speechtrainer.sp.ui.SpUiActivityBase {
	public static final String SENTENCE_ID_KEY = "com.velbetec.speechtrainer.sp.SENTENCE_ID_KEY";
	public static final String WORD_ID_KEY = "com.velbetec.speechtrainer.sp.WORD_ID_KEY";
	public static final int RESULT_CODE = getActivity_Go_ResultCode();
	private static final String TAG = "SpWordFlashcardUiActivity";
	
	private TextView mTitle;
	private TextView mDefinition;
	private TextView mSentence;
	private ImageView mImage;
	

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.word_flashcard;
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.zoom_in, 0);
		mTitle = (TextView) findViewById(R.id.title);
		mDefinition = (TextView) findViewById(R.id.definition);
		mSentence = (TextView) findViewById(R.id.sentence);
		mImage = (ImageView) findViewById(R.id.image);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Missing extras default to -1; if no word has that id the loop matches nothing and the
        // views keep their layout content.
        int sentenceId = getIntent().getIntExtra(SpWordFlashcardUiActivity.SENTENCE_ID_KEY, -1);
        int wordId = getIntent().getIntExtra(SpWordFlashcardUiActivity.WORD_ID_KEY, -1);
       
        // The current unit must be a SpeakingV3Unit, or this cast throws ClassCastException.
        SpeakingV3Unit unit = (SpeakingV3Unit)getUnit();
        List<Word> vocbulary = unit.Vocabulary.getWords();
        // There is no break, so if several words share the id the last one wins.
        for (Word word : vocbulary)
        {
            if (word.getId() == wordId)
            {
                mTitle.setText(word.getText());
                mDefinition.setText(word.getDescription());

                String sentenceText = new StringBuilder(String.valueOf('"')).append(StringsManager.getInstance().getString(unit.Metadata.Id,sentenceId)).append('"').toString();
                mSentence.setText(sentenceText);

                if(word.getPicture()!=null) {
                    // A storage path /u/7 and picture cat.png give the Uri /u/7/cat.png; with no
                    // picture the image view is left as it was.
                    Uri uri = Uri.parse(new StringBuilder(String.valueOf(unit.Metadata.getStoragePath())).append("/").append(word.getPicture()).toString());
                    mImage.setImageURI(uri);
                }
            }
        }
    }
    
    @Override
    public void finish()
    {
    	super.finish();
    	// Called right after super.finish so the closing transition uses zoom_out, pairing with
    	// zoom_in from onCreate.
    	overridePendingTransition(R.anim.zoom_out, 0);
    }
    
	@Override
	protected String getAnalyticsPageName()
	{
		return "Word Flashcard";
	}
}
