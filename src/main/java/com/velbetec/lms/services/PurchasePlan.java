/*
 * Holds one purchasable plan as immutable fields and converts it to and from a flat nine-element
 * Object array, in which the category ids travel as a comma-separated string. The full constructor
 * parses that string into CategoriesIds. toObjectArray rebuilds the string through
 * convertCategoriesIdsToCSV, and the array constructor reads the same order back in, so both sides
 * must keep positions 0 to 8 aligned. hasCategory searches the parsed ids.
 */
package com.velbetec.lms.services;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Locale;

public class PurchasePlan {
    public final long PlanId;
    public final String BillerPlanId;
    public final String PlanName;
    public final BigDecimal PlanPrice;
    public final String PlanPriceCurrency;
    public final String PlanDescription;
    public final String ImageURL;
    /**
     * Never null: a null or empty CSV gives a zero-length array.
     */
    public final Long[] CategoriesIds;
    public final String BgColor;

    public PurchasePlan(long planId, String billerPlanId, String planName, BigDecimal planPrice, String planPriceCurrency, String planDescription) {
        // Leaves the image, the categories and the colour null, so CategoriesIds ends up empty.
        this(planId, billerPlanId, planName, planPrice, planPriceCurrency, planDescription, null, null, null);
    }

    public PurchasePlan(long planId, String billerPlanId, String planName, BigDecimal planPrice, String planPriceCurrency, String planDescription, String imageURL, String categoriesIdsCSV, String bgColor) {
        super();
        PlanId = planId;
        BillerPlanId = billerPlanId;
        PlanName = planName;
        PlanPrice = planPrice;
        PlanPriceCurrency = planPriceCurrency;
        PlanDescription = planDescription;
        ImageURL = imageURL;
        BgColor = bgColor;

        String[] categoriesIdsAsStrings;

        if(TextUtils.isEmpty(categoriesIdsCSV)) {
            categoriesIdsAsStrings = new String[0];
        } else {
            categoriesIdsAsStrings = categoriesIdsCSV.split(",");
        }

        CategoriesIds = new Long[categoriesIdsAsStrings.length];

        for(int i=0; i<categoriesIdsAsStrings.length; i++) {
            // Each piece must be a plain decimal long with no spaces, or Long.valueOf throws
            // NumberFormatException; for "3,7" the result is {3, 7}.
            CategoriesIds[i] = Long.valueOf(categoriesIdsAsStrings[i]);
        }

    }

    public PurchasePlan(Object[] serPlan) {
        // Index 0 must hold a Long, which is the boxed PlanId from toObjectArray, and index 7 must
        // hold the category CSV; a wrong type fails with ClassCastException.
        this(((Long)serPlan[0]),
                (String)serPlan[1],
                (String)serPlan[2],
                (BigDecimal)serPlan[3],
                (String)serPlan[4],
                (String)serPlan[5],
                (String)serPlan[6],
                (String)serPlan[7],
                (String)serPlan[8]);
    }

    public Object[] toObjectArray() {
        String categoriesCSV = convertCategoriesIdsToCSV();

        return new Object[] { PlanId,
                BillerPlanId,
                PlanName,
                PlanPrice,
                PlanPriceCurrency,
                PlanDescription,
                ImageURL,
                categoriesCSV,
                BgColor};
    }

    private String convertCategoriesIdsToCSV() {
        StringBuilder sb = new StringBuilder();

        for(int i=0; i<CategoriesIds.length; i++) {
            sb.append(CategoriesIds[i]);
            // No comma follows the last id, so {3, 7} gives "3,7" and an empty array gives "",
            // which the constructor reads back as no categories.
            if(i != CategoriesIds.length-1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Plan ID %d, Biller Plan ID %s, Name %s, price %s %s", PlanId, BillerPlanId, PlanName, PlanPrice, PlanPriceCurrency);
    }

    public boolean hasCategory(long categoryId) {
        boolean has = false;
        // Stops at the first match; each element is unboxed for the comparison.
        for(int i=0; !has && i<CategoriesIds.length; i++) {
            if(CategoriesIds[i] == categoryId) {
                has = true;
            } else {
                has = false;
            }
        }
        return has;
    }
}
