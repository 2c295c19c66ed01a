/*
 * Carries a category's new level for Gson serialization, passing "category_level" to the
 * BaseReport constructor and writing categoryId and newLevel under the keys category_id and
 * new_level.
 */
package com.velbetec.speechtrainer.reports.pojos;

import com.google.gson.annotations.SerializedName;

public class CategoryReport extends BaseReport {

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("new_level")
    private int newLevel;

    public CategoryReport() {
        super("category_level");
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(final String categoryId) {
        this.categoryId = categoryId;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public void setNewLevel(final int newLevel) {
        this.newLevel = newLevel;
    }
}
