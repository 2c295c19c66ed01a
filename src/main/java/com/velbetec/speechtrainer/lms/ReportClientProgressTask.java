/*
 * Uploads locally stored session scores to the LMS in the background, once for each unit type the
 * branding lists. doInBackground holds an OriginOfLifeService keep-alive for the whole run and
 * calls reportSessions per unit type. Each call reads that type's last report time from default
 * SharedPreferences, asks the ScoresStorageManager for JSON reports since then, sends them with
 * the user's current LMS session ID, and then stores the new report time. Errors are only logged,
 * and the task returns nothing to its caller.
 */
package com.velbetec.speechtrainer.lms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.ProgressReport;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.ScoresStorageManager;

import java.io.IOException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class ReportClientProgressTask extends AsyncTask<ReportClientProgressTask.ReportInput, Void, Void> {
    
    public static class ReportInput {
        
        public final Context AppContext;  
        
        public final ScoresStorageManager ScoresManager;    
        
        public final LmsConnector Lms;    
        
        public ReportInput(Context appContext, LmsConnector lms, ScoresStorageManager scores)
        {
            AppContext = appContext;
            Lms = lms;
            ScoresManager = scores;
        }
    }
    
    private static final String LAST_REPORT_TIME_KEY_PREFIX = "LAST_PROGRESS_REPORT_TIME_KEY";
    
    /**
     * Each unit type gets its own key, for example type "quiz" gives
     * "quiz_LAST_PROGRESS_REPORT_TIME_KEY", so one type's mark never moves another's.
     */
    private static String getLastProgressReportTimeKey(String unitType) {
        return unitType + "_" + LAST_REPORT_TIME_KEY_PREFIX;
    }
    
    private static final String TAG = ReportClientProgressTask.class.getName();

    @SuppressWarnings("boxing")
    @Override
    protected Void doInBackground(ReportInput... params) {
        
        final ReportInput inputData = params[0];
        Object keepAliveIdentifier = OriginOfLifeService.keepMeAlive(inputData.AppContext);
        
        // The try wraps the whole loop, so an exception for one unit type skips every type after
        // it in that run.
        try {            
            @SuppressWarnings("hiding")
            ScoresStorageManager scores = inputData.ScoresManager;
            
            for (String unitType : TrainerApplication.getBranding().getUnitTypes()) {
                reportSessions(unitType, inputData, scores);
            }
        }
        catch (final Exception ex) {
            SpLog.exception(TAG, ex);            
        }
        finally {
            // Released in finally so the keep-alive ends even when a report throws.
            OriginOfLifeService.noNeedToKeepMeAlive(inputData.AppContext, keepAliveIdentifier);
        }
        
        return null;
    }

    @SuppressWarnings("boxing")
    protected void reportSessions(String unitType, ReportInput input, ScoresStorageManager scores) throws JSONException, IOException, FailedLmsServiceCallException, SAXException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(input.AppContext);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // 0 means this unit type has never been reported.
        long lastReportTime = prefs.getLong(getLastProgressReportTimeKey(unitType), 0);
        // Taken before the reports are built, so anything recorded while building and sending them
        // falls after the stored mark.
        long reportStartTime = System.currentTimeMillis();
        String jsonReport = input.ScoresManager.getJsonReports(unitType, lastReportTime);
        // A null report sends nothing and keeps the old mark.
        if(jsonReport != null) {
            String lmsSessionId= input.Lms.getUserData().getCurrentLmsSessionId();
            ProgressReport.report(lmsSessionId, jsonReport);
            // Only reached if ProgressReport.report returns without throwing, so a failed upload
            // leaves the mark in place and the same sessions are offered again on the next run.
            prefsEditor.putLong(getLastProgressReportTimeKey(unitType), reportStartTime);
            prefsEditor.commit();
        }
    }
    
}
