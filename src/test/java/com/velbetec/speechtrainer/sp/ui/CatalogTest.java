package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.payments.playstore.PlayStorePurchaseActivity;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/**
	 * Taps the dashboard's first category: the unit list of the catalog it opens. The catalog
	 * downloads nothing by itself here (automatic downloads off): the downloads have their own tests.
	 */
	private static ListView openCatalog(Activity dashboard) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(dashboard).edit().putBoolean("use_auto_download", false).commit();
		ListView categories = (ListView) dashboard.findViewById(R.id.category_list);
		categories.getAdapter().getView(0, null, categories).performClick();
		Activity catalog = ScreenFlow.next(10000);
		assertTrue(catalog instanceof SpCategoryCatalogUiActivity);
		return (ListView) catalog.findViewById(R.id.unit_list);
	}

	private static View row(ListView units, int position) {
		return units.getAdapter().getView(position, null, units);
	}

	private static int status(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.unit_status)).getDrawable()).getCreatedFromResId();
	}

	/** A dashboard category opens its catalog: the category header, then its units by name. */
	@Test
	public void categoryOpensCatalog() throws Exception {
		ListView units = openCatalog(ScreenFlow.start());
		ListAdapter adapter = units.getAdapter();
		View header = adapter.getView(0, null, units);
		assertEquals("Everyday talk", ((TextView) header.findViewById(R.id.category_name)).getText().toString());
		View first = adapter.getView(1, null, units);
		assertEquals("At the cafe", ((TextView) first.findViewById(R.id.unit_name)).getText().toString());
	}

	/**
	 * A trial: the category's two free units are marked free, a unit stays locked until the one
	 * before it is done, and past the free ones a locked unit offers the buy screen, whose buy
	 * goes to the billing provider.
	 */
	@Test
	public void trialLocksUnitsAndSellsThoseBeyondTheFreeOnes() throws Exception {
		Activity dashboard = ScreenFlow.start();
		ListView units = openCatalog(dashboard);
		View station = row(units, 2);
		View hotel = row(units, 3);
		assertEquals(View.VISIBLE, row(units, 1).findViewById(R.id.unit_side_banner).getVisibility());
		assertEquals(View.VISIBLE, station.findViewById(R.id.unit_side_banner).getVisibility());
		assertEquals(View.INVISIBLE, hotel.findViewById(R.id.unit_side_banner).getVisibility());
		assertEquals(R.drawable.catalogue_ic_locked_unit, status(station));
		assertEquals(R.drawable.catalogue_ic_locked_unit, status(hotel));
		units.performItemClick(station, 2, 102);
		assertEquals(dashboard.getString(R.string.complete_previous_first),
				((TextView) station.findViewById(R.id.unit_download_indicator)).getText().toString());
		ScreenFlow.idle(200);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Both free units done: the second opens, the third is for sale.
		TrainerApplication.getSessionsScoresStorage().addAchievement(UnitsProvider.getInstance().getCategory(1),
				UnitsProvider.getInstance().getUnitMetadata(102));
		units = openCatalog(dashboard);
		assertEquals(R.drawable.catalogue_ic_arrow, status(row(units, 2)));
		units.performItemClick(row(units, 3), 3, 103);
		SpCategoryBuyActivity buy = (SpCategoryBuyActivity) ScreenFlow.next(10000);
		assertEquals(1, buy.getIntent().getLongExtra(SpCategoryBuyActivity.CATEGORY_ID_TO_BUY, -1));
		assertEquals("Get: All lessons, one year", ((TextView) buy.findViewById(R.id.category_title)).getText().toString());
		buy.findViewById(R.id.buy_button).performClick();
		ScreenFlow.tap(ScreenFlow.popup(buy.getString(R.string.buy_confirmation_text, "All lessons, one year")), buy.getString(R.string.yes));
		assertEquals(PlayStorePurchaseActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** The shop lists the LMS's plan for all categories with their levels; once they are all licensed it is marked purchased. */
	@Test
	public void shopMarksLicensedPlans() throws Exception {
		Activity shop = ScreenFlow.click(ScreenFlow.start(), R.id.shop_btn);
		ListView plans = (ListView) shop.findViewById(R.id.products_list);
		View year = row(plans, 0);
		assertEquals("All lessons, one year", ((TextView) year.findViewById(R.id.category_name)).getText().toString());
		int levels = 0;
		for (Category category : UnitsProvider.getInstance().getCategories()) {
			levels += UnitsProvider.getInstance().getAllUnitMetadata(category).size();
		}
		assertEquals(shop.getString(R.string.num_levels_format, levels), ((TextView) year.findViewById(R.id.category_additional_info)).getText().toString());
		assertEquals(View.VISIBLE, year.findViewById(R.id.buy_button).getVisibility());

		SpTrainerApplication.getUserData().setLicenseData("signature", Long.MAX_VALUE, new long[0], false, new long[] {1, 2}, new HashMap<Long, Long>());
		year = row(plans, 0);
		assertEquals(shop.getString(R.string.purchased), ((TextView) year.findViewById(R.id.category_additional_info)).getText().toString());
		assertEquals(View.INVISIBLE, year.findViewById(R.id.buy_button).getVisibility());
	}
}
