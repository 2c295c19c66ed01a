/*
 * Pulls progress from the LMS in the background and merges it into local scores. doInBackground
 * takes the first SyncInput, holds an OriginOfLifeService keep-alive while it runs, and calls
 * syncProgress. syncProgress asks ProgressReport for changes since the stored last sync time,
 * parses the XML reply into a SyncResult and hands it to the ScoresStorageManager. The last sync
 * time lives in default SharedPreferences and advances only after a successful merge, while
 * resetLasSyncTime sets it back to 0. Registered listeners are told the boolean outcome when the
 * task completes.
 */
package com.velbetec.speechtrainer.lms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.ProgressReport;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.session.ScoresStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ProgressSyncTask extends AsyncTask<ProgressSyncTask.SyncInput, Void, Boolean> {

    public interface SyncListener {
        void onSyncFinished(boolean success);
    }

    public static class SyncInput {

        public final Context AppContext;  

        public final ScoresStorageManager ScoresManager;
        
        public final LmsConnector Lms;
        
        public final long UnitID;

        /**
         * Uses -1 as the unit ID, which syncProgress treats as no unit filter.
         */
        public SyncInput(Context appContext, LmsConnector lms, ScoresStorageManager scores) {
            this(appContext, lms, scores, -1);
        }

        public SyncInput(Context appContext, LmsConnector lms, ScoresStorageManager scores, long unitID) {
            AppContext = appContext;
            Lms = lms;
            ScoresManager = scores;
            UnitID = unitID;
        }

    }

    private static final String LAST_SYNC_TIME_KEY = "LAST_SYNC_TIME_KEY";


    private static final String TAG = ReportClientProgressTask.class.getName();
    /**
     * Notified in onPostExecute; a listener added after that point is not called for this run.
     */
    private List<SyncListener> mListeners = new ArrayList<SyncListener>();

    public void addSyncListener(SyncListener listener) {
        mListeners.add(listener);
    }

    public void removeSyncListener(SyncListener listener) {
        mListeners.remove(listener);
    }


    @SuppressWarnings("boxing")
    @Override
    protected Boolean doInBackground(SyncInput... params) {

        // Only the first input is used; any further ones are ignored.
        final SyncInput inputData = params[0];
        // The keep-alive is taken before the try so the finally block releases it whether syncing
        // succeeds, fails or throws.
        Object keepAliveIdentifier = OriginOfLifeService.keepMeAlive(inputData.AppContext);

        boolean success = false;
        try {
            ScoresStorageManager scores = inputData.ScoresManager;
            success = syncProgress(inputData, scores);
        }
        catch (final Exception ex) {
            // Any failure is logged and reported to listeners as false rather than rethrown.
            SpLog.exception(TAG, ex);
        }
        finally {
            OriginOfLifeService.noNeedToKeepMeAlive(inputData.AppContext, keepAliveIdentifier);
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // AsyncTask runs this on the UI thread once doInBackground returns, with the same result
        // for every listener.
        for (SyncListener listener :  mListeners) {
            listener.onSyncFinished(result);
        }
    }


    @SuppressWarnings({ "unused", "boxing" })
    protected boolean syncProgress(SyncInput input, ScoresStorageManager scores) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(input.AppContext);
        // 0 means no sync has been recorded yet, so the first request asks for everything since
        // time 0.
        long lastSyncTime = prefs.getLong(LAST_SYNC_TIME_KEY, 0);

        String lmsSessionId = input.Lms.getUserData().getCurrentLmsSessionId();
        Long unitId = null;
        // The -1 sentinel maps to null so ProgressReport.sync gets no unit; for example UnitID 42
        // is passed as 42, while UnitID -1 is passed as null.
        if (input.UnitID != -1) {
          unitId = input.UnitID;
        }
        // A null reply leaves success false and the stored time unchanged.
        String resultXml = ProgressReport.sync(lmsSessionId, lastSyncTime, unitId);

        boolean success = false;
        if(resultXml != null) {
            SpLog.i(TAG, resultXml);
            Serializer serializer = new Persister();
            // The final false turns off Simple XML strict parsing, so elements that SyncResult
            // does not map are ignored instead of causing an exception.
            SyncResult syncResult = serializer.read(SyncResult.class, resultXml, false);

            // A reply whose timestamp is not newer than the last sync is skipped and returns
            // false; for example last sync 5000 and timestamp 5000 means no merge.
            if(syncResult.getTimestamp() > lastSyncTime) {
                success = scores.syncProgress(syncResult);
                if(success) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // The stored mark is this device's clock at completion, not the timestamp from
                    // the reply.
                    long currentTime = System.currentTimeMillis();
                    prefsEditor.putLong(LAST_SYNC_TIME_KEY, currentTime);
                    prefsEditor.commit();
                    SpLog.i(TAG, "Sync finished");
                }
                else {
                    SpLog.i(TAG, "Sync finished with error");
                }
            }
        }

        return success;
    }


    public void resetLasSyncTime(Context ctx) {
        // The next syncProgress call then requests progress since time 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_SYNC_TIME_KEY, 0);
        editor.commit();
    }
    
}
