/*
 * Backs a dashboard list of categories, one row each, optionally ending with the dummy Sounds
 * entry built by the base class. getView recycles or inflates a row, then setAppearance fills the
 * image, the coloured name and the coverage percentage, while the inherited setFunctionality wires
 * the click. Clicks on real categories pick the SoundsV3 or SpeakV3 flow through isSoundsCategory,
 * which here matches fixed display names.
 */
package com.velbetec.speechtrainer.sp.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.utilities.CategoryUtilities;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists Category models, one per row.
 */
public class DashboardListAdapter extends CategoryBaseAdapter {

    private CategoryUtilities mCategoryUtils;
    private List<Category> mCategories;
    private Set<Long> mLicensedCategories;
    /**
     * The licence set and subscription map are read once at construction and are not refreshed
     * while the adapter lives.
     */
    private Map<Long, Long> mSubscribedUnits;
    protected ScoresStorageManager mScoreStorage;

    private static class ViewHolder {
        protected ImageView categoryImage;
        protected TextView categoryName, categoryCoverage;
        protected Category category;

        public ViewHolder(View v) {
            categoryImage = (ImageView) v.findViewById(R.id.dashboard_category_image);
            categoryName = (TextView) v.findViewById(R.id.dashboard_category_name);
            categoryCoverage = (TextView) v.findViewById(R.id.dashboard_category_coverage_text);
        }
    }

    public DashboardListAdapter(Activity activity, List<Category> categories) {
        this(activity, categories, false);
    }

    public DashboardListAdapter(Activity activity, List<Category> categories, boolean isSounds) {
        super(activity);
        // The caller's list is kept as is, so appending the dummy below also changes the caller's
        // list.
        mCategories = categories;
        mCategoryUtils = new CategoryUtilities();

        mScoreStorage = SpTrainerApplication.getSessionsScoresStorage();
        mLicensedCategories = getLicensedCategories();
        mSubscribedUnits = SpTrainerApplication.getUserData().getSubscription();

        if(isSounds) {
            Category last = mCategories.get(mCategories.size() - 1);
            Category dummyCategory = generateDummySoundsCategory();
            // The dummy is appended only when the last item does not already equal a fresh dummy,
            // so building a second adapter over the same list adds no second entry.
            if(!last.equals(dummyCategory))
                mCategories.add(dummyCategory);

        }

    }

    /**
     * Called from the constructor, so an override runs before any subclass field initialisers.
     */
    protected Set<Long> getLicensedCategories() {
        return SpTrainerApplication.getLmsConnector().getUserData().getLicensedCategories();
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, not from its position.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused; setAppearance and setFunctionality then overwrite its content
        // and click listener for the new category.
        if (row == null) {
            row = mActivity.getLayoutInflater().inflate(R.layout.dashboard_single_category_list_item, null);
        }

        final Category category = (Category) getItem(position);

        setAppearance(category, row);
        setFunctionality(category, row);

        return row;
    }

    protected void setAppearance(Category category, View v) {
        ImageView categoryImage = (ImageView) v.findViewById(R.id.dashboard_category_image);
        TextView categoryName = (TextView) v.findViewById(R.id.dashboard_category_name);
        TextView categoryCoverage = (TextView) v.findViewById(R.id.dashboard_category_coverage_text);

        // An empty URL is passed to Picasso as null, which leaves the placeholder shown.
        Picasso.with(mActivity)
                .load(TextUtils.isEmpty(category.getImageURL()) ? null : category.getImageURL())
                .placeholder(R.drawable.shop_ic_openbook)
                .into(categoryImage);

        // we parse the hex color of the category
        //noinspection ResourceType
        int hexColor = 0;
        // Colors are stored without the leading #, so ffffff becomes #ffffff, white; with no color
        // the value stays 0, which is fully transparent.
        if (!TextUtils.isEmpty(category.getHexCategoryColor()))
            hexColor = Color.parseColor("#" + category.getHexCategoryColor());

        categoryName.setText(category.getDisplayName());
        categoryName.setTextColor(hexColor);
        categoryName.setTextColor(hexColor);

        int totalLevelsInCategory = mCategoryUtils.getNumberOfLevelsInCategory(category);
        int passedLevels = TrainerApplication.getSessionsScoresStorage().getPassedQuizNumber(category);

        // The division is done in double and then truncated: 3 passed of 8 levels gives 37.5,
        // shown as 37%.
        int percentage = (int) ((passedLevels / (double) totalLevelsInCategory) * 100);

        // The same percentage drives the background drawable's level, so the coverage graphic
        // follows the text.
        categoryCoverage.getBackground().setLevel(percentage);
        categoryCoverage.setText(String.valueOf(percentage) + "%");
        categoryCoverage.setTextColor(hexColor);
    }

    @Override
    protected boolean isSoundsCategory(Category category) {
        // This is an exact, case-sensitive name match; any other name leads to the SpeakV3 flow,
        // and the dummy never gets here because setFunctionality handles dummies first.
        return category.getDisplayName().equals("Sounds")
                || category.getDisplayName().equals("Consonants")
                || category.getDisplayName().equals("Vowels")
                || category.getDisplayName().equals("Contrasts");
    }
}
