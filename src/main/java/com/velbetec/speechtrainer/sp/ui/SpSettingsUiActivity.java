/*
 * Shows a preference screen built from the XML resource passed in the PREFS_ID extra, defaulting
 * to R.layout.prefs. onResume attaches listeners: tapping the version entry ten times opens a code
 * dialog, and toggling the sound-effects or anonymous-statistics checkboxes sends an analytics
 * event. A matching code opens a second instance of this activity with the debug preference set.
 * Dialogs shown here are kept in activeDialogs so onDestroy can dismiss them.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.ui.helpers.IDialogHolder;

import java.util.ArrayList;

/**
 * class the contains the settings provided by the user of the application.
 * the settings itself are read from an xml file passed by extra (to differentiate setting of debug build and production build)
 *
 */
public class SpSettingsUiActivity extends PreferenceActivity implements IDialogHolder {

    public static final String PREFS_ID = "PREFS_ID";

    /**
     * Created in onCreate and set to null by dismissActiveDialogs, so dialogs can only be added
     * between those two calls.
     */
    private ArrayList<Dialog> activeDialogs;

    /**
     * Counts taps on the version entry; onResume resets it, so the ten taps must fall within one
     * visit to the screen.
     */
    private int mClickCount;
    private static final int CLICK_COUNT_TO_OPEN_DEBUG = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers pass a preference XML id in PREFS_ID; with no extra the regular R.layout.prefs
        // set is loaded.
        int settingsID = getIntent().getIntExtra(PREFS_ID, R.layout.prefs);
        addPreferencesFromResource(settingsID);
        activeDialogs = new ArrayList<Dialog>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mClickCount = 0;
        Preference version = findPreference("software_version_pref_key");
        if (version != null) {
            version.setSummary(TrainerApplication.getApplicationDetails().getApplicationVersionName());
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returns true, consuming the click, only on the tap that reaches ten; that
                    // tap also resets the count, so ten more taps open the dialog again.
                    boolean retVal = false;
                    mClickCount++;
                    if (mClickCount >= CLICK_COUNT_TO_OPEN_DEBUG) {
                        mClickCount = 0;
                        onUserClickedEnterLicenseCode();
                        retVal = true;
                    }
                    return retVal;
                }
            });
        }

        CheckBoxPreference useSoundFx = (CheckBoxPreference) findPreference(getString(R.string.settings_sound_fx_enabled_key));
        if (useSoundFx != null){
            useSoundFx.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only a Boolean value sends the On or Off label to analytics.
                    if (newValue instanceof Boolean) {
                        Boolean soundFiltersChecked = (Boolean) newValue;
                        Label label = soundFiltersChecked ?
                                Label.On :
                                Label.Off;
                        SpTrainerApplication.getAnalyticsProvider().sendSettingsCategoryAction(Action.SettingsSoundEffects, label.toString(), null);
                    }

                    // Returning true lets the new checkbox value be saved in every case, so the
                    // listener only observes the change.
                    return true;
                }
            });
        }

        CheckBoxPreference useAnonymousData = (CheckBoxPreference) findPreference(getString(R.string.settings_anonymous_statistics_key));
        if (useAnonymousData != null){
            useAnonymousData.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (newValue instanceof Boolean) {
                        Boolean useAnonymousData = (Boolean) newValue;
                        Label label = useAnonymousData ?
                                Label.On :
                                Label.Off;
                        SpTrainerApplication.getAnalyticsProvider().sendSettingsCategoryAction(Action.SettingsUsageData, label.toString(), null);
                    }

                    return true;
                }
            });
        }
    }



    /**
     * The dialog is registered in activeDialogs before it is shown, so onDestroy dismisses it if
     * it is still open.
     */
    protected void onUserClickedEnterLicenseCode(){
        final ViewGroup licenseUpdate = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_dialog_license_update, null);
        final EditText input = (EditText) licenseUpdate.findViewById(R.id.input);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.license_enter_code_button_text)
                .setView(licenseUpdate)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String licenseCode = input.getText().toString();
                        // The typed code is compared with a fixed word, ignoring case; any other
                        // input just closes the dialog.
                        if (licenseCode.equalsIgnoreCase("chewbacca")){
                            Intent start_intent = new Intent(SpSettingsUiActivity.this, SpSettingsUiActivity.class);
                            // Reuses this activity with R.layout.debug_prefs as the preference
                            // resource.
                            start_intent.putExtra(SpSettingsUiActivity.PREFS_ID, R.layout.debug_prefs);
                            SpSettingsUiActivity.this.startActivity(start_intent);
                        }
                        dialog.dismiss();
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        addActiveDialog(alertDialog);
        alertDialog.show();
    }

    @Override
    public void addActiveDialog(Dialog dialog) {
        activeDialogs.add(dialog);
    }

    @Override
    public void dismissActiveDialogs() {
        if (null != activeDialogs) {
            for (Dialog dialog: activeDialogs) {
                dialog.dismiss();
            }
        }
        // Dropping the list after dismissing keeps the same dialogs from being dismissed a second
        // time.
        activeDialogs = null;
    }

    @Override
    protected void onDestroy() {
        dismissActiveDialogs();
        super.onDestroy();
    }

    protected String getAnalyticsPageName() {
        return "Settings";
    }
}
