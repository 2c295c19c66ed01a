/*
 * Shows one dashboard row per category with its name, description, colour, completion percentage,
 * purchase badge, difficulty scale, and a count of subscribed units not yet started. getView
 * inflates or recycles the row, then setAppearance binds the data and the base class's
 * setFunctionality attaches behaviour. The constructor can append a generated sounds category to
 * the caller's list, and that category never shows the new-unit count. Row data comes from the
 * scores storage, the user's subscription map and the licensed category set.
 */
package com.velbetec.speechtrainer.sp.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.utilities.CategoryUtilities;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SingleCategoryListAdapter extends CategoryBaseAdapter {

    private List<Category> categoryList;
    protected CategoryUtilities categoryUtils;

    protected ScoresStorageManager sm;

    public SingleCategoryListAdapter(Activity activity, List<Category> categoryList) {
        this(activity, categoryList, false);
    }

    /**
     * The given list is kept and modified in place, not copied.
     */
    public SingleCategoryListAdapter(Activity activity, List<Category> categoryList, boolean generateSoundsCategory) {
        super(activity);
        this.categoryList = categoryList;
        categoryUtils = new CategoryUtilities();
        sm = SpTrainerApplication.getSessionsScoresStorage();
        if (generateSoundsCategory) {
            // The dummy is added only when the last element is not already equal to it, so a
            // second adapter over the same list does not append it again; an empty list always
            // gets it.
            Category last = this.categoryList.isEmpty() ? null : this.categoryList.get(this.categoryList.size()-1);
            Category dummy = generateDummySoundsCategory();
            if (last == null || !last.equals(dummy)) {
                this.categoryList.add(dummy);
            }
        }
    }

    @Override
    public int getCount() {
        return this.categoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the category's hashCode, so they follow the category rather than its
        // position.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            row = inflater.inflate(R.layout.dashboard_single_category_row_layout,
                    null);
        }

        Category category = (Category)getItem(position);

        setAppearance(category, row);
        setFunctionality(category, row);

        return row;
    }

    private void setAppearance(Category category, View v) {
        TextView categoryName = (TextView) v.findViewById(R.id.category_name);
        TextView categoryDescription = (TextView) v
                .findViewById(R.id.category_description);
        TextView categoryAdditionalInfo = (TextView) v
                .findViewById(R.id.category_additional_info);
        TextView categoryCoverage = (TextView) v
                .findViewById(R.id.category_coverage);
        TextView newItemsNotification = (TextView) v.findViewById(R.id.new_items_notification);
        ViewGroup categoryScaleBackground = (ViewGroup) v.findViewById(R.id.category_difficulty_scale);
        ImageView categoryDifficultyArrow = (ImageView) v.findViewById(R.id.category_difficulty_gauge_arrow);
        View bottomLine = v.findViewById(R.id.bottom_line);

        int hexColor = 0;
        ImageView categoryImage = (ImageView) v.findViewById(R.id.category_image);

        // An empty image URL is passed as null, which leaves the placeholder book image in the
        // view.
        Picasso.with(mActivity).load(TextUtils.isEmpty(category.getImageURL()) ? null : category.getImageURL()).placeholder(R.drawable.shop_ic_openbook).into(categoryImage);

        // Category colours are stored without the leading #. When no colour is given, hexColor
        // stays 0, which as a colour int is fully transparent.
        if (!TextUtils.isEmpty(category.getHexCategoryColor())) {
            hexColor = Color.parseColor("#" + category.getHexCategoryColor());
        }

        categoryName.setText(category.getDisplayName());
        categoryName.setTextColor(hexColor);
        categoryDescription.setText(category.getDescription());
        bottomLine.setBackgroundColor(hexColor);
        categoryName.setTextColor(hexColor);

        int numberOfLevels = categoryUtils
                .getNumberOfLevelsInCategory(category);

        // Passed quizzes divided by levels, truncated to a whole percent; for example, 3 passed of
        // 8 levels gives 37, which also sets the coverage background drawable's level.
        int coveragePercentage = (int)(((double)TrainerApplication
                .getSessionsScoresStorage().getPassedQuizNumber(
                        category) / numberOfLevels) * 100);


        categoryCoverage.getBackground().setLevel(coveragePercentage);
        categoryCoverage.setText(coveragePercentage + "%");

        boolean isLicensed = isLicensed(category);

        if (isLicensed) {
            categoryAdditionalInfo.setVisibility(View.VISIBLE);
            categoryAdditionalInfo.setText(mActivity.getString(R.string.purchased));
            categoryAdditionalInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.catalogue_ic_purchased, 0, 0, 0);
        } else {
            categoryAdditionalInfo.setVisibility(View.INVISIBLE);
        }

        int minDifficulty = category.getStartLevel();
        int maxDifficulty = category.getEndLevel();

        // Evaluates to start plus end level, which is twice their average; for levels 2 and 4 the
        // arrow drawable gets level 6.
        int avgDifficultyDoubleResolution = (minDifficulty+maxDifficulty)*2/2;
        categoryDifficultyArrow.getDrawable().setLevel(avgDifficultyDoubleResolution);

        // The row may be recycled, so old level images are cleared before one image is added for
        // each level from start to end inclusive.
        categoryScaleBackground.removeAllViews();
        for (int level = minDifficulty; level <= maxDifficulty; level++) {
            ImageView levelImg = (ImageView)View.inflate(mActivity, R.layout.catalog_category_difficulty_level, null);
            levelImg.getDrawable().setLevel(level);
            categoryScaleBackground.addView(levelImg);
        }

        Map<Long, Long> subscription = SpTrainerApplication.getUserData().getSubscription();

        // The subscription value is how many leading units count toward the badge.
        if (!isSoundsCategory(category) && subscription.containsKey(category.getId())) {
            int lastUnitIndex = subscription.get(category.getId()).intValue();

            List<UnitMetadata> subscribedUnits = category.getUnitsMetadata();

            // For example, with 5 units and a value of 3, only the first 3 are checked; a value at
            // or above the unit count keeps every unit.
            if (lastUnitIndex < subscribedUnits.size()) {
                subscribedUnits = subscribedUnits.subList(0, lastUnitIndex);
            }

            int newUnits = subscribedUnits.size();

            // A unit counts as started when its last dialog number is above zero, and each started
            // unit lowers the badge count by one.
            for (UnitMetadata md: subscribedUnits) {
                if (sm.getLastDialogNumber(md) > 0) {
                    --newUnits;
                }
            }

            if (newUnits != 0) {
                newItemsNotification.setVisibility(View.VISIBLE);
                newItemsNotification.setText(String.valueOf(newUnits));
            } else {
                newItemsNotification.setVisibility(View.GONE);
            }
        } else {
            newItemsNotification.setVisibility(View.GONE);
        }

    }

    protected boolean isLicensed(Category c) {
        Set<Long> licensedCategories = SpTrainerApplication.getLmsConnector().getUserData().getLicensedCategories();
        return licensedCategories.contains(c.getId());
    }

    /**
     * Sounds categories are recognised only by these four exact display names.
     */
    @Override
    protected boolean isSoundsCategory(Category c) {
        return (c.getDisplayName().equals("Sounds") || c.getDisplayName().equals("Consonants") || c.getDisplayName().equals("Vowels") || c.getDisplayName().equals("Contrasts"));
    }
}
