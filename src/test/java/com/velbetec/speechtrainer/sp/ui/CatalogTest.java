package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/** A dashboard category opens its catalog: the category header, then its units by name. */
	@Test
	public void categoryOpensCatalog() throws Exception {
		Activity dashboard = ScreenFlow.start();
		ListView categories = (ListView) dashboard.findViewById(R.id.category_list);
		categories.getAdapter().getView(0, null, categories).performClick();
		Activity catalog = ScreenFlow.next(10000);
		assertTrue(catalog instanceof SpCategoryCatalogUiActivity);
		ListView units = (ListView) catalog.findViewById(R.id.unit_list);
		ListAdapter adapter = units.getAdapter();
		View header = adapter.getView(0, null, units);
		assertEquals("Everyday talk", ((TextView) header.findViewById(R.id.category_name)).getText().toString());
		View first = adapter.getView(1, null, units);
		assertEquals("At the cafe", ((TextView) first.findViewById(R.id.unit_name)).getText().toString());
	}
}
