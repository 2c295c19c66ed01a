/*
 * Shows the languages the LMS connector reports as supported, plus a trailing no-translation
 * entry, as a single-choice list, and stores the picked one in the trainer config. onCreate builds
 * the list and checks the row of the currently configured locale. The inner adapter both draws
 * each row, with the language named in itself and a flag found by resource name, and handles taps.
 * A tap stores the choice (null for no translation), sends an analytics event and closes the
 * screen, while Cancel closes it without changing anything.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A {@link Activity} be shown for language selection
 */
public class SpLanguageSelectionUiActivity extends SpUiActivityBase
{
    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE;
    }

    /**
     * Code returned for Activity results
     */
    public static int RESULT_CODE = getActivity_Go_ResultCode();

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.language_selection;
    }

    @Override
    protected String getTag()
    {
        return this.getClass().getName();
    }

    /**
     * Set up in onCreate; the adapter's click handler also uses it to move the check mark to the
     * tapped row.
     */
    private ListView mLangList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLangList = (ListView)findViewById(R.id.lang_list);

        List<String> localeIds = SpTrainerApplication.getLmsConnector().getSupportedLanguages();

        // Copied so the no-translation entry can be added without changing the connector's list;
        // the copy keeps the connector's order, so each supported locale has the same position in
        // both lists.
        List<String> localeIdsForList = new ArrayList<String>(localeIds) ;

        //add to langauge list the option of no translation
        if(!localeIdsForList.contains(getString(R.string.no_translation))){
            // Appended last, so it never shifts the positions of real locales.
            localeIdsForList.add(getString(R.string.no_translation));

        }

        mAdapter = new LanguageArrayAdapter(this, R.layout.language_selection_item, R.id.lang_name, localeIdsForList);
        mLangList.setAdapter(mAdapter);
        // The adapter is also the click listener, so a click reads back the tag that getView put
        // on the row.
        mLangList.setOnItemClickListener(mAdapter);

        String currentLocale = TrainerApplication.getConfig().getCurrentLocaleId();
        if (currentLocale != null) {
            // Looked up in the connector's list; the index is still valid in the adapter's list
            // because the extra entry sits at the end. A null current locale, which is how no
            // translation is stored, leaves no row checked.
            int position = localeIds.indexOf(currentLocale);
            if (position >= 0) {
                mLangList.setItemChecked(position, true); // check the item only if it exist in the list
            }
        }

        Button cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without touching the stored locale.
                finish();
            }
        });
    }

    private class LanguageArrayAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener
    {
        public LanguageArrayAdapter(Context context, int layoutResourceId, int textViewResourceId, List<String> objects)
        {
            super(context, layoutResourceId, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView flag = (ImageView) view.findViewById(R.id.lang_flag);
            TextView name = ((TextView) view.findViewById(R.id.lang_name));
            String localeId = this.getItem(position);
            // The raw locale id is kept on the row view so onItemClick can read it from the
            // clicked view.
            view.setTag(localeId);

            if (!localeId.equals(getApplicationContext().getString(R.string.no_translation)))
            {
                String language = localeId;
                String country = "";

                //fix to allow to display locales with qualifiers
                if(localeId.equalsIgnoreCase("zh-Hans")){
                    language="zh";
                    country="CN";
                }

                Locale locale = new Locale(language, country);
                // Names the language in its own language, e.g. a Locale built from fr is shown as
                // français.
                name.setText(locale.getDisplayName(locale));

                // The id is lower-cased and dashes become underscores, e.g. pt-BR gives
                // translation_dialog_flags_pt_br.
                String flagResName = "translation_dialog_flags_" + localeId.toLowerCase(Locale.US).replace('-', '_');
                int flagResId = getResources().getIdentifier(
                        flagResName,
                        "drawable",
                        getPackageName()
                );

                // getIdentifier returns 0 when no drawable has that name.
                flag.setImageResource(flagResId);
            }
            else{
                // The no-translation row reuses the en flag.
                flag.setImageResource(R.drawable.translation_dialog_flags_en);

            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> list, View v, int position, long id) {
            // Clearing first keeps a single row checked.
            mLangList.clearChoices();
            mLangList.setItemChecked(position, true);
            String chosenLocaleId = (String)v.getTag();
            SpLog.i(getTag(), "Selected language: %s", chosenLocaleId);

            // Compared against the same string resource that onCreate appended.
            if (chosenLocaleId.equals(getString(R.string.no_translation))){
                // Null is stored for no translation, which is why onCreate later finds no row to
                // check.
                TrainerApplication.getConfig().setCurrentLocaleId(null);
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSelectedLanguage, "No Translation", null);
            }
            else{
                SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSelectedLanguage, chosenLocaleId, null);
                TrainerApplication.getConfig().setCurrentLocaleId(chosenLocaleId);
            }


            // Closes right after storing, so the caller sees the new config when it resumes.
            finish();
        }
    };

    private LanguageArrayAdapter mAdapter;

    @Override
    protected String getAnalyticsPageName() {
        return "Translation Selection";
    }

}
