/*
 * Shows the categories that UnitsProvider returns for "Pronounciation" in a
 * SingleCategoryListAdapter built in onCreate. The other methods only give the base activity its
 * layout, tag and result code.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.ui.adapters.SingleCategoryListAdapter;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

public class SpSoundsSelectionUiActivity extends SpUiActivityBase {
    public static final String TAG = "SpModelSpeakerVideoUiActivity";
    public static final int RESULT_CODE = getActivity_Go_ResultCode();
    private ListView mCategoryListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Category> soundsCategories = UnitsProvider.getInstance().getCategories("Pronounciation");
        mCategoryListView = (ListView)findViewById(R.id.sounds_category_list);
        // The list is filled only in onCreate, so it is not rebuilt when the screen resumes.
        mCategoryListView.setAdapter(new SingleCategoryListAdapter(this , soundsCategories,false));
    }

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.sounds_selection_layout;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
