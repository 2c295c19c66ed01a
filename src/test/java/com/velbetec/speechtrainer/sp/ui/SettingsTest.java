/*
 * Drives the settings screens in Robolectric. Each test starts from the dashboard that
 * ScreenFlow.start returns after a guest sign-in, reaches one settings-related screen, and checks
 * what the taps change through TrainerApplication.getConfig. tapPreference finds a preference row
 * by its key and clicks it. enterCode builds on tapPreference to tap the version row and answer
 * the code dialog.
 */
package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.welmemex.flowengine.FlowEngine;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The rows of a PreferenceActivity's list are its Preferences, so the key is compared on each
	 * adapter item. The click goes through performItemClick with a freshly built row view and the
	 * position as id, as a tap on the list would. A key that no row has fails the test.
	 */
	private static void tapPreference(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Taps the version ten times and answers the code dialog with code. */
	private static void enterCode(PreferenceActivity settings, String code) {
		// The first nine taps must open no dialog, which 217 checks; only the tenth tap opens the
		// code dialog.
		for (int i = 0; i < 9; i++) {
			tapPreference(settings, "software_version_pref_key");
		}
		assertNull(ShadowDialog.getLatestDialog());
		tapPreference(settings, "software_version_pref_key");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(code);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Clears the remembered dialog. Without this, a second enterCode would fail its check at
		// 217, because getLatestDialog would still return this dialog.
		ShadowDialog.reset();
	}

	/** The Settings flow from the side menu: sound effects and statistics switch; ten taps on the version and the code open the debug preferences. */
	@Test
	public void settingsSwitchAndTheCodeOpensTheDebugPreferences() throws Exception {
		Activity dashboard = ScreenFlow.start();
		DashboardTest.tapMenuItem(dashboard, R.string.icon_settings);
		PreferenceActivity settings = (PreferenceActivity) ScreenFlow.next(10000);
		assertEquals(TrainerApplication.getApplicationDetails().getApplicationVersionName(),
				settings.findPreference("software_version_pref_key").getSummary());
		// Sound effects start on, and one tap on their row turns them off.
		assertTrue(TrainerApplication.getConfig().getSoundFxEnabled());
		tapPreference(settings, settings.getString(R.string.settings_sound_fx_enabled_key));
		assertFalse(TrainerApplication.getConfig().getSoundFxEnabled());
		// One tap on the statistics row turns off sending usage statistics.
		tapPreference(settings, settings.getString(R.string.settings_anonymous_statistics_key));
		assertFalse(TrainerApplication.getConfig().shouldSendUsageStatistics());

		enterCode(settings, "han solo");
		// A wrong code closes the dialog without starting any screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		enterCode(settings, "Chewbacca");
		PreferenceActivity debug = (PreferenceActivity) ScreenFlow.next(10000);
		EditTextPreference lms = (EditTextPreference) debug.findPreference(debug.getString(R.string.settings_lms_server_address_key));
		// The debug screen's LMS address field shows the address that the config holds.
		assertEquals(TrainerApplication.getConfig().getLmsServerAddress(), lms.getText());
		assertTrue(debug.findPreference(debug.getString(R.string.settings_fake_mode_key)) != null);
	}

	/**
	 * The translation languages are the LMS's, each by its own name, and none; the current one is
	 * checked, and choosing none drops the translation and closes the screen.
	 */
	@Test
	public void translationCanBeTurnedOff() throws Exception {
		Activity dashboard = ScreenFlow.start();
		// Set before the screen is built, so that the list marks Spanish as the current language.
		TrainerApplication.getConfig().setCurrentLocaleId("es");
		Activity languages = Robolectric.buildActivity(SpLanguageSelectionUiActivity.class,
				new Intent(dashboard, SpLanguageSelectionUiActivity.class)).setup().get();
		ListView list = (ListView) languages.findViewById(R.id.lang_list);
		// Three rows: the two LMS languages, with Spanish at row 1, and the "none" row last, at
		// row 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("español", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.lang_name)).getText().toString());
		assertEquals(1, list.getCheckedItemPosition());
		View none = list.getAdapter().getView(2, null, list);
		assertEquals(languages.getString(R.string.no_translation), ((TextView) none.findViewById(R.id.lang_name)).getText().toString());
		// Choosing "none" clears the locale id to null and finishes the screen.
		list.performItemClick(none, 2, 2);
		assertNull(TrainerApplication.getConfig().getCurrentLocaleId());
		assertTrue(languages.isFinishing());
	}

	/** The sounds list, as CategoryBaseAdapter starts it for its Sounds entry, opens a category's SoundsV3 flow. */
	@Test
	public void soundsListOpensTheSoundsFlow() throws Exception {
		Activity dashboard = ScreenFlow.start();
		// No automatic download of the catalog's first unit: the downloads have their own tests.
		PreferenceManager.getDefaultSharedPreferences(dashboard).edit().putBoolean("use_auto_download", false).commit();
		Activity sounds = Robolectric.buildActivity(SpSoundsSelectionUiActivity.class,
				new Intent(dashboard.getApplicationContext(), SpSoundsSelectionUiActivity.class)).setup().get();
		ListView list = (ListView) sounds.findViewById(R.id.sounds_category_list);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		Activity catalog = ScreenFlow.next(10000);
		assertTrue(catalog instanceof SpCategoryCatalogUiActivity);
		// The started catalog learns its flow and its kind only from these intent extras.
		assertEquals("SoundsV3", catalog.getIntent().getStringExtra(FlowEngine.FLOW_ID));
		assertEquals("Pronounciation", catalog.getIntent().getStringExtra("type"));
	}
}
