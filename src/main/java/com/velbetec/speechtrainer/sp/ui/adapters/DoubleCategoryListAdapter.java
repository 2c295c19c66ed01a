package com.velbetec.speechtrainer.sp.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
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
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Organizes Categories side-by-side, two per row.
 */
public class DoubleCategoryListAdapter extends CategoryBaseAdapter
{

    private List<Pair<Category, Category>> categoryPairList;

    protected CategoryUtilities categoryUtils;
    protected ScoresStorageManager sm;

    public DoubleCategoryListAdapter(Activity activity, List<Pair<Category, Category>> categoryPairList) {
        this(activity, categoryPairList, false);
    }

    /**
     * When modifySoundCategories is set, the dummy Sounds category fills the empty right slot of
     * the last pair, or starts a new pair on its own when that pair is full. The caller's list
     * must be non-empty and mutable.
     */
    public DoubleCategoryListAdapter(Activity activity, List<Pair<Category, Category>> categoryPairList, boolean modifySoundCategories) {
        super(activity);

        this.categoryPairList = categoryPairList;
        categoryUtils = new CategoryUtilities();
        sm = SpTrainerApplication.getSessionsScoresStorage();

        if(modifySoundCategories) {
            Pair<Category, Category> last = this.categoryPairList.get(this.categoryPairList.size() - 1);
            Category dummyCategory = generateDummySoundsCategory();

            // in case the second category of the last element of the Category Pairs list is nonexistent, set it to the dummyCategory
            if(last.second == null) {
                // Pair fields are final, so the last entry is replaced rather than edited.
                Pair<Category, Category> pair = new Pair<Category, Category>(last.first, dummyCategory);
                if(!dummyCategory.equals(last.first))
                    this.categoryPairList.set(this.categoryPairList.size() - 1, pair);

                // else, create a new Pair, in which the first element of the pair is a dummy category, and the second is missing
            } else {
                Pair<Category, Category> pair = new Pair<Category, Category>(generateDummySoundsCategory(), null);
                Category lastSecond = last.second;
                // Nothing is added when the last right slot already equals the dummy category.
                if(!lastSecond.equals(dummyCategory))
                    this.categoryPairList.add(pair);

            }
        }

    }

    @Override
    public int getCount() {
        return categoryPairList.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryPairList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the Pair's hash, which combines both categories.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = mActivity.getLayoutInflater().inflate(R.layout.dashboard_double_category_row_layout, null);
        }

        setAppearanceAndFunctionality(row, position);

        return row;
    }

    /**
     * Configures the appearance and functionality of each category layout in the row
     *
     * @param row      - the row view
     * @param position - current position in the categoryPairList
     */
    @SuppressWarnings("unchecked")
    private void setAppearanceAndFunctionality(View row, int position) {
        // Either half of the pair may be null, and a null half hides its layout.
        Pair<?, ?> categoryPair = (Pair<?, ?>) getItem(position);

        Category leftCategory = (Category) categoryPair.first;
        Category rightCategory = (Category) categoryPair.second;

        View leftLayout = row.findViewById(R.id.left_category), rightLayout = row.findViewById(R.id.right_category);

        if (leftCategory != null) {
            setAppearance(leftCategory, leftLayout);
            setFunctionality(leftCategory, leftLayout);

            leftLayout.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE still takes up space, so a lone category stays in its own column.
            leftLayout.setVisibility(View.INVISIBLE);
        }

        if (rightCategory != null) {
            rightLayout.setVisibility(View.VISIBLE);

            setAppearance(rightCategory, rightLayout);
            setFunctionality(rightCategory, rightLayout);

        } else {
            rightLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // rows are disabled; each category layout handles its own clicks
        return false;
    }

    /**
     * Sets the appearance of a given single layout-category of a row.
     *
     * @param category - the Category
     * @param v        - the View we are configuring the appearance of
     */
    private void setAppearance(Category category, View v) {
        ImageView categoryImage = (ImageView) v.findViewById(R.id.category_image);
        // With an empty image URL the image view is cleared.
        if (!TextUtils.isEmpty(category.getImageURL()))
            Picasso.with(mActivity).load(category.getImageURL()).placeholder(R.drawable.shop_ic_openbook).into(categoryImage);
        else {
            Picasso.with(mActivity).cancelRequest(categoryImage);
            categoryImage.setImageDrawable(null);
        }

        View bottomLine = v.findViewById(R.id.bottom_line);
        //noinspection ResourceType
        int hexColor = 0;
        // A color that fails to parse falls back to white. A null or empty color stays 0, which is
        // transparent.
        try {
            if (!TextUtils.isEmpty(category.getHexCategoryColor()))
                hexColor = Color.parseColor("#" + category.getHexCategoryColor());
        } catch (Exception e) {
            hexColor = Color.parseColor("#FFFFFF");
        }
        bottomLine.setBackgroundColor(hexColor);

        // first find the category name view, and split it to two different lines (if possible)
        TextView categoryNameTextView = (TextView) v.findViewById(R.id.category_name);
        String categoryNameToShow = category.getDisplayName();
        if (categoryNameToShow.contains(" ")) {
            // Only the last space becomes a line break, so "Daily Life Skills" shows as "Daily
            // Life" over "Skills".
            int indexOfSpace = categoryNameToShow.lastIndexOf(" ");
            categoryNameToShow = new StringBuilder(categoryNameToShow).replace(indexOfSpace, indexOfSpace + 1, "\n").toString();
        }
        categoryNameTextView.setText(categoryNameToShow);
        categoryNameTextView.setTextColor(hexColor);

        TextView categoryCoverage = (TextView) v.findViewById(R.id.category_coverage);

        // Dummy categories skip the score lookup and always show 0%.
        if (!category.isDummy()) {
            int totalLevelsInCategory = categoryUtils.getNumberOfLevelsInCategory(category);
            int passedLevels = TrainerApplication.getSessionsScoresStorage().getPassedQuizNumber(category);

            // Passing 1 of 3 levels gives 33.33, which is truncated to 33.
            int percentage = (int) ((passedLevels / (double) totalLevelsInCategory) * 100);
            categoryCoverage.getBackground().setLevel(percentage);
            categoryCoverage.setText(String.valueOf(percentage) + "%");

        } else {
            categoryCoverage.getBackground().setLevel(0);
            categoryCoverage.setText("0%");
        }

    }

    @Override
    protected boolean isSoundsCategory(Category category) {
        // Only the first unit of the category decides the answer, so the category needs at least
        // one unit. Its Type is compared with the exact string "Pronounciation".
        UnitMetadata metadata = (UnitMetadata) UnitsProvider.getInstance().getAllUnitMetadata(category).get(0);
        return metadata.Type.equals("Pronounciation");
    }

}
