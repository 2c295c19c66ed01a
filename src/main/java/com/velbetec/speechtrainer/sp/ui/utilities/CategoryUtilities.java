package com.velbetec.speechtrainer.sp.ui.utilities;

import android.content.Context;

import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

public class CategoryUtilities 
{ 
	/**
	 * Returns the plan covering the category that lists the fewest category ids. On a tie the
	 * earlier plan in the array is kept, since only a strictly smaller count replaces it. Returns
	 * null when no plan covers the category.
	 */
	public PurchasePlan getRelevantPurchasePlan(Category c, Context ctx)
	{
        PurchasePlan pp[] = TrainerApplication.getBranding().getPurchasePlans(ctx);
        PurchasePlan relevantPurchasePlan = null;

        if (null == pp || 0 == pp.length)
        {   // If there are no purchase plans, don't bother iterating over the code below.
        	// There's no point in it. It will yield no result.
        	return relevantPurchasePlan;
        }

        for (PurchasePlan purchasePlan : pp)
        {
            if (purchasePlan.hasCategory(c.getId()))
        	{
                if (null == relevantPurchasePlan) 
            	{   // If there is no relevant plan yet, the first one found is taken
            		relevantPurchasePlan = purchasePlan;
            	}
            	else
                if (relevantPurchasePlan.CategoriesIds.length > purchasePlan.CategoriesIds.length)
            	{	// Prefer the plan with the fewest categories
                	relevantPurchasePlan = purchasePlan;
            	}
        	}
        }
        
        return relevantPurchasePlan;
	}
	
	/**
	 * Returns the first plan, in array order, that covers every category the units provider lists.
	 * Returns null when none does. With an empty category list, the first plan qualifies.
	 */
	protected PurchasePlan getAllPlan(Context ctx)
	{
        List<Category> allCategories = UnitsProvider.getInstance().getCategories(); 
        PurchasePlan pp[] = TrainerApplication.getBranding().getPurchasePlans(ctx);
        PurchasePlan allPlan = null;

        if (null == pp || 0 == pp.length)
        {   // If there are no purchase plans, don't bother iterating over the code below.
        	// There's no point in it. It will yield no result.
        	return allPlan;
        }

        for (PurchasePlan purchasePlan : pp)
        {
        	boolean purchaseAll = true;
            for(Category c : allCategories)
            {
                if (!purchasePlan.hasCategory(c.getId()))
                {
                    purchaseAll = false;
                    break;
                }
            }
            
            if (purchaseAll)
            {
                allPlan =  purchasePlan;
                break;	// Jump out at once!
            }
        }
        
        return allPlan;
	}
	
	/**
	 * Get the number of levels in a category
	 * @param c - the category
	 * @return the number of levels in it
	 */
	public int getNumberOfLevelsInCategory(Category c)
	{
		List<UnitMetadata> umds = UnitsProvider.getInstance().getAllUnitMetadata(c);
		// Zero when the provider returns no metadata list for the category.
		return umds != null ? umds.size() : 0;
	}
}
