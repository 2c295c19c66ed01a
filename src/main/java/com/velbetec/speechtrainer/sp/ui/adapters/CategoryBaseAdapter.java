package com.velbetec.speechtrainer.sp.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.SpSoundsSelectionUiActivity;
import com.velbetec.speechtrainer.unit.builders.Category;

import org.welmemex.flowengine.FlowEngine;

/**
 * Base for category adapters. It routes category clicks to the Sounds or Speak flow, and
 * subclasses decide which categories count as Sounds.
 */
public abstract class CategoryBaseAdapter extends BaseAdapter{

    protected final Activity mActivity;

    public CategoryBaseAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Sets the OnClickListener of the input view
     * @param category - the Category of the image
     * @param v - the View we are configuring
     */
    protected void setFunctionality(final Category category, View v) {
        // Dummy categories get their own listener and never start a flow.
        if (category.isDummy()) {
            setDummyActivityFunctionallity(category, v);
        }

        else {
            // The listener is set on every call, so a recycled view never keeps the previous
            // category's action.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.NavigationClickCategory, Label.CategoryID.toString(), category.getId());

                    FlowEngine.NextIntentAction nextIntentAction = new FlowEngine.NextIntentAction() {
                        @Override
                        public void onNextIntent(String flowId, String nextStageId, String initializerId, Intent previousIntent, Intent nextIntent) {
                            // The chosen category id is put as an extra on each next intent the
                            // flow hands to this callback.
                            nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", category.getId());
                        }
                    };

                    // The choice of flow rests entirely on the subclass's isSoundsCategory.
                    if(isSoundsCategory(category)) {
                        FlowEngine.getEngine().startFlow("SoundsV3", mActivity, nextIntentAction, Integer.valueOf(0));
                    }

                    else {
                        FlowEngine.getEngine().startFlow("SpeakV3", mActivity, nextIntentAction, Integer.valueOf(0));
                    }
                }
            });
        }

    }

    /**
     * Sets the click functionality of a dummy category; the Sounds dummy category opens the sounds selection screen.
     */
    protected void setDummyActivityFunctionallity(final Category category, View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dummy is matched by its display name against the resource title, and a click
                // on any other dummy does nothing.
                if(category.getDisplayName().equals(mActivity.getString(R.string.sounds_dummy_category_title))) {
                    Intent intent = new Intent(mActivity.getApplicationContext(), SpSoundsSelectionUiActivity.class);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Creates a dummy category, used in Sounds, to be added to the data
     * @return - Dummy category titled with the sounds dummy category title
     */
    protected Category generateDummySoundsCategory() {
        Category dummyCategory = new Category();
        // The id -1, the white color and the dummy flag mark this entry as not a real category.
        // Its display name is what the dummy click handler matches.
        dummyCategory.setId(-1L);
        dummyCategory.setDisplayName(mActivity.getString(R.string.sounds_dummy_category_title));
        dummyCategory.setHexCategoryColor("ffffff");
        dummyCategory.setDummy(true);
        return dummyCategory;
    }

    /**
     * When clicking on a category, we need to know to which flow of activities we should go.
     * Is it to the Sounds category of activities, or to the Speak category of activities.
     * @param category - a category
     * @return - true, if the category is a Sounds category, false otherwise.
     */
    protected abstract boolean isSoundsCategory(Category category);

}
