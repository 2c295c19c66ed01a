/*
 * Shows one category's units in a list and lets the user buy, download or open them. The adapter
 * puts a category header at position 0 and units at positions 1..n, so every mapping between list
 * positions and unit indices is offset by one. Taps run through a purchase check, then a progress
 * lock, then openUnit, which either launches the next flow stage or starts a download. Download
 * and LMS sync callbacks can arrive off the UI thread; they filter by the adapter's id map and
 * then redraw rows on the UI thread. setCategory has to be called before the view is created, or
 * no adapter is built and onActivityCreated does nothing.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.Utils;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.lms.ProgressSyncTask;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.SessionGrades;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.utilities.CategoryUtilities;
import com.velbetec.speechtrainer.sp.ui.utilities.ScoreAndProgressUtils;
import com.velbetec.speechtrainer.sp.ui.views.CustomTextView;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.sqlite.structures.UnitCoverageAndScore;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welmemex.flowengine.FlowEngine;

public class CatalogFragment extends Fragment implements UnitDownloadStatusListener, ProgressSyncTask.SyncListener {

	private static final String TAG = "CatalogFragment";

	protected ListView mUnitListView;
	protected UnitListViewAdapter mUnitAdapter;
	protected Category mCategory;
	/**
	 * Holds the id of the unit most recently sent to analytics, as text; each analytics call
	 * overwrites it first.
	 */
	protected String mLessonId;
	/**
	 * Prefix of the preference key for a unit's last star score; the full key is this prefix, "_"
	 * and the unit id, written each time a downloaded speaking unit's row is bound.
	 */
	public static final String LEVEL_LAST_SCORE = "com.velbetec.speechtrainer.sp.LEVEL_LAST_SCORE";
	/**
	 * Passed to the adapter and into purchase intents; the type "Pronounciation" lifts the
	 * achievement lock in isUnitAccessibleInCategory.
	 */
	protected String mType;

	public CatalogFragment() {

	}

	/**
	 * Has to be set before onCreateView; with a null category no adapter or list listener is
	 * created.
	 */
	public void setCategory(Category c) {
		mCategory = c;
	}
	
	public void setType(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.catalog_tab_layout, container, false);

		if (mCategory != null) {
			// getUnitsListAdapter can be overridden, but the cast means an override still has to
			// return a UnitListViewAdapter.
			mUnitAdapter = (UnitListViewAdapter) getUnitsListAdapter();
			mUnitListView = (ListView) rootView.findViewById(R.id.unit_list);
			mUnitListView.setAdapter(mUnitAdapter);

			// The adapter also serves as the row click listener, so tap handling can read its
			// state directly.
			mUnitListView.setOnItemClickListener(mUnitAdapter);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mCategory != null) {
			// Registered once per view and removed in onDestroyView, so onSyncFinished only
			// refreshes a live list.
			SpTrainerApplication.getLmsConnector().addSyncProgressListener(this);
			boolean isSubscription = SpTrainerApplication.getUserData().getLicenseType().equals(UserDataManager.LicenseType.SUBSCRIPTION);
			if (isSubscription) {
				List<Integer> newUnitIndices = mUnitAdapter.getNewUnitIndices();
				final ListView unitList = mUnitListView;
				final int scrollToIndex;
				// The stored indices already include the +1 for the header row, so they can be
				// used as list positions as they are.
				if (newUnitIndices != null && newUnitIndices.size() > 0) {
					scrollToIndex = newUnitIndices.get(0);
				} else {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// The key is the category id as text, and the value is the unit id that
					// openUnit saved last. Its index gets +1 for the header; with nothing saved,
					// the list scrolls to position 1, the first unit. Example: the last opened
					// unit is at index 3, so the list scrolls to position 4.
					long lastUnit = sp.getLong(String.valueOf(mCategory.getId()), -1);
					scrollToIndex = lastUnit != -1 ? mCategory.getIndexOfUnit(lastUnit) + 1 : 1;

				}
				// Posting delays the scroll until the list has finished its pending layout, so the
				// target row exists.
				unitList.post(new Runnable() {

					@Override
					public void run() {
						unitList.smoothScrollToPosition(scrollToIndex);
					}
				});
			}
			boolean startDownloading = false;
			// Auto-download needs both the feature flag and the current criteria; each call starts
			// at most one download.
			if (SpTrainerApplication.getConfig().isAutoDownloadUnitsEnable()) {
				startDownloading = SpTrainerApplication.getConfig().isAutoDownloadCriteriaSatisfied(getActivity());
				if (startDownloading) {
					startAutoDownload();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the service isn't running it is started and this fragment isn't registered here;
		// onPause removes the listener, so registration has to be repeated each time the fragment
		// resumes.
		if (DownloaderService.isRunning()) {
			DownloaderService.addUnitDownloadStatusListener(this);
		} else {
			((TrainerApplication) getActivity().getApplication()).startDownloaderService();
		}

		if (mUnitListView != null) {
			// Rebinds every visible row, so scores or download states that changed while the
			// fragment was paused are drawn again.
			mUnitListView.invalidateViews();
		} else {
			// Used when onCreateView skipped the list; the view is then looked up through the
			// activity.
			mUnitListView = (ListView) getActivity().findViewById(R.id.unit_list);
			mUnitListView.setAdapter(mUnitAdapter);

			mUnitListView.setOnItemClickListener(mUnitAdapter);
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
		if (DownloaderService.isRunning()) {
			DownloaderService.addUnitDownloadStatusListener(this);
		}


		// Same fallback lookup as in onResume, for when the view has no list reference yet.
		if (mUnitListView == null) {
			mUnitListView = (ListView) getActivity().findViewById(R.id.unit_list);
			mUnitListView.setAdapter(mUnitAdapter);

			mUnitListView.setOnItemClickListener(mUnitAdapter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SpTrainerApplication.getDownloader().removeUnitDownloadStatusListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onActivityCreated adds it again with the next view.
		SpTrainerApplication.getLmsConnector().removeSyncProgressListener(this);
	}

	protected void startAutoDownload() {
		// Walks the visible units in order and skips locked ones. It picks the first unit that
		// isn't stored locally, isn't downloading and has no scored quiz. It stops without
		// downloading when it reaches a unit that is stored but not yet scored, so the user
		// already has a ready unit. Example: A is scored and B isn't stored, so B is downloaded;
		// if A were stored and unscored, nothing would start.
		List<UnitMetadata> visibleUnitsInCategory = mUnitAdapter.getitems();
		UnitMetadata unitToDownload = null;
		ScoresStorageManager sm = SpTrainerApplication.getSessionsScoresStorage();
		for (UnitMetadata md : visibleUnitsInCategory) {
			if (!mUnitAdapter.isUnitAccessibleInCategory(md))
				continue;
			// A unit counts as in progress when it is missing from the scored-quiz list; this
			// relies on UnitMetadata equality with that list's entries.
			boolean isUnitInProgress = !sm.getScoredQuizUnits().contains(md);
			if (!md.isLocallyStoredUnit() && !UnitsProvider.getInstance().isUnitDownloading(md.Id) && isUnitInProgress) {
				unitToDownload = md;
				break;
			} else {
				boolean shouldBreak = false;
				if (md.isLocallyStoredUnit() && isUnitInProgress) {
					shouldBreak = true;
				}
				if (shouldBreak) {
					break;
				}
			}
		}
		if (unitToDownload != null) {
			mLessonId = String.valueOf(unitToDownload.Id);
			SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.DownloadStateStarted, mLessonId, unitToDownload.Id);
			UnitsProvider.getInstance().downloadUnit(unitToDownload.Id, mCategory.getId());
		}
	}

	@Override
	public void onSyncFinished(boolean success) {
		// May run on a worker thread, so the redraw is posted to the UI thread, and only on
		// success while the fragment is attached.
		if (success && getActivity() != null) {
			this.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mUnitListView.invalidateViews();
				}
			});
		}
	}

	/**
	 * Invoked once the unit has been downloaded.
	 */
	@Override
	public void onUnitDownloaded(final long unitId) {
		// Events for units not in this adapter's map, or that arrive after the fragment is
		// detached, are ignored.
		if (mUnitAdapter != null && mUnitAdapter.mUnits.containsKey(unitId) && getActivity() != null) {
			mLessonId = String.valueOf(unitId);
			SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.DownloadStateFinished, mLessonId, unitId);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(unitId);
					// Taking the unit out of the pending list lets openUnit launch it on the next
					// tap.
					mUnitAdapter.removeDownloadedButUnzipped(unitId);
					mUnitListView.invalidateViews();
					// Converts the unit's index in items into a child index of the visible rows.
					// Example: the unit is at index 2, the first visible position is 0 and there
					// are no list headers, so the child is 2 - 0 + 1 = 3. The +1 skips the
					// category row.
					int viewIndex = mUnitAdapter.items.indexOf(md);
					int firstPosition = mUnitListView.getFirstVisiblePosition() - mUnitListView.getHeaderViewsCount();
					int wantedChild = viewIndex - firstPosition + 1;
					// Child 0 is never a unit row, and indices at or past the child count are off
					// screen; those rows get redrawn by invalidateViews alone.
					if (wantedChild > 0 && wantedChild < mUnitListView.getChildCount()) {
						View row = mUnitListView.getChildAt(wantedChild);
						UnitListViewAdapter.RowViewHolder viewHolder = (UnitListViewAdapter.RowViewHolder) row.getTag();
						// Tints the bar green at 100% with the "complete" text. After 2000 ms the
						// list is redrawn, so normal binding replaces this look.
						viewHolder.unitDownloadProgressBar.getProgressDrawable().setColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN);
						viewHolder.unitDownloadProgressBar.setProgress(100);
						viewHolder.unitDownloadProgressBar.setVisibility(View.VISIBLE);
						viewHolder.unitDownloadIndicator.setText(R.string.complete);
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								mUnitAdapter.removeDownloadedButUnzipped(unitId);
								mUnitListView.invalidateViews();
							}
						}, 2000);
					}
					((SpUiActivityBase) getActivity()).createSound(R.raw.download_complete);
				}
			});
		}
	}

	@Override
	public void onUnitDownloadProgressTick(final long unitId, final int progress) {
		if (mUnitAdapter != null && mUnitAdapter.mUnits.containsKey(unitId) && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Ticks below 100 redraw the whole list so getView can show the new
					// percentage; reaching 100 is left to onUnitDownloaded.
					if (progress < 100) {
						mUnitListView.invalidateViews();
					}
				}
			});
		}
	}

	@Override
	public void onUnitDownloadCanceled(long unitId) {

	}

	@Override
	public void onUnitDownloadFailed(final long unitId, Exception failureException) {
		// Filtered like the other callbacks; the unit's pending state is cleared so its row no
		// longer shows a stuck download.
		if (mUnitAdapter != null && mUnitAdapter.mUnits.containsKey(unitId) && getActivity() != null) {
			mLessonId = String.valueOf(unitId);
			SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.DownloadStateFailed, mLessonId, unitId);
			SpLog.d(TAG, "Unit download has failed!!! Error:" + failureException);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mUnitAdapter.removeDownloadedButUnzipped(unitId);
					mUnitListView.invalidateViews();
					Toast.makeText(getActivity(),
							getString(R.string.error_connection_error_try_again_network_no_input_error),
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Factory hook for the list adapter; onCreateView casts the result to UnitListViewAdapter.
	 */
	protected BaseAdapter getUnitsListAdapter(){
		return new UnitListViewAdapter(getActivity(),mCategory,mType);
	}

	/**
	 * Binds the header row at position 0 and unit rows at positions 1..n, mapped to items[position
	 * - 1]. It also decides which units are locked, free or for sale, and handles taps.
	 */
	public class UnitListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		protected Context ctx = null;

		/** Current category. */
		protected Category category = null;

		/** Current achievement in the category. */
		protected int categoryAchievement;
		
		protected String type;
		
		protected boolean isSubscription;

		/** List of units to display in the current category. */
		protected List<UnitMetadata> items;

		/**
		 * Unit id to metadata for the visible items; the fragment's download callbacks read it
		 * before switching to the UI thread.
		 */
		protected Map<Long, UnitMetadata> mUnits;

		/**
		 * List positions (item index + 1) of units whose last dialog number is 0; it is built only
		 * for subscription users and stays null otherwise.
		 */
		protected List<Integer> mNewUnitsIndices;
		
		/** Units whose download was requested and which are not yet ready to open. */
		protected List<UnitMetadata> downloadedButUnzipped;

		protected CategoryUtilities categoryUtils;
		
		/** Storage for scores. */
		protected ScoresStorageManager sm;

		public UnitListViewAdapter(Context context, Category c, String type) {
			ctx = context;
			category = c;
			categoryUtils = new CategoryUtilities();
			this.type = type;
			sm = SpTrainerApplication.getSessionsScoresStorage();
			// Read once here; later score changes reach this value only through normalizeCategory
			// or a new adapter.
			categoryAchievement = sm.getAchievement(category);
			isSubscription = SpTrainerApplication.getUserData().getLicenseType().equals(UserDataManager.LicenseType.SUBSCRIPTION);
			// initiateItems checks the field rather than its argument, so isSubscription has to be
			// assigned first.
			items = initiateItems(isSubscription);
			mUnits = new ConcurrentHashMap<Long, UnitMetadata>();
			for (UnitMetadata md : items) {
				mUnits.put(md.Id, md);
			}
			if (isSubscription) {
				mNewUnitsIndices = new ArrayList<Integer>();
				for (int i = 0; i < items.size(); i++) {
					UnitMetadata md = items.get(i);
					int lastDialogNumber = sm.getLastDialogNumber(md);
					if (lastDialogNumber == 0) {//It is a new unit
						// +1 so the stored value matches the list position, which is offset by the
						// header row.
						mNewUnitsIndices.add(i + 1);
					}
				}
			}
			downloadedButUnzipped = new ArrayList<UnitMetadata>();
			// Runs last because it needs items, sm and categoryAchievement to be set.
			normalizeCategory();
		}

		public void removeDownloadedButUnzipped(long unitId) {
			// Ids that aren't in this category have no entry in the map and are ignored.
			UnitMetadata md = mUnits.get(unitId);
			if (md != null) {
				this.downloadedButUnzipped.remove(md);
			}
		}
		
		public List<UnitMetadata> initiateItems(boolean isSubscription) {
			// For subscriptions, the category's entry in the subscription map is used as an
			// exclusive end index. Example: with 10 units, a value of 4 keeps the first 4 units,
			// and a value of 12 keeps all 10. With no entry, the full list is returned unchanged.
			List<UnitMetadata> initialItems = UnitsProvider.getInstance().getAllUnitMetadata(category);
			if (this.isSubscription) {
				Map<Long, Long> subscription = SpTrainerApplication.getUserData().getSubscription();
				Long lastUnit = subscription.get(mCategory.getId());
				List<UnitMetadata> visibleItems = new ArrayList<UnitMetadata>(initialItems);
				if (lastUnit != null) {
					if (lastUnit.intValue() <= visibleItems.size()) {
						visibleItems = visibleItems.subList(0, lastUnit.intValue());
					}
					initialItems = visibleItems;
				}
			}
			
			return initialItems;
		}

		public List<Integer> getNewUnitIndices() {
			return mNewUnitsIndices;
		}
		@Override
		public int getCount() {
			// One extra position for the header; a null list gives 0 rows, header included.
			return getitems() == null ? 0 : getitems().size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position 0 returns the category itself, which is why getView and onItemClick handle
			// it separately.
			return position == 0 ? category : items.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position == 0 ? category.getId() : items.get(position - 1).Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (position == 0) {
				if (row == null) {
					row = getActivity().getLayoutInflater().inflate(R.layout.catalog_category_item_layout, null);
				}

				// The header is rebound on every call, including when its view is recycled.
				setCategoryAppearance(row);

			} else {
				RowViewHolder viewHolder;
				if (row == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					row = inflater.inflate(R.layout.catalog_level_item_layout, null);
					// The holder is created once per inflated row and kept as the row's tag for
					// reuse, taps and download callbacks.
					viewHolder = new RowViewHolder(row);
					row.setTag(viewHolder);
				} else {
					viewHolder = (RowViewHolder) row.getTag();
				}

				setLevelAppearance(viewHolder, position);

			}
			return row;
		}

		public List<UnitMetadata> getitems() {
			return items;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycling from handing a unit row to the header or the reverse;
			// getView relies on this when it casts the tag to RowViewHolder.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Makes the header row unclickable; onItemClick still guards position 0.
			return position > 0;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Checks run in order: purchase gate, then progress lock, then openUnit. The id comes
			// from getItemId, which is the unit's Id.
			if (position == 0)
				return;

			UnitsProvider provider = UnitsProvider.getInstance();
			UnitMetadata md = provider.getUnitMetadata(id);
			if (isUnitNotFreeAndUserHasNoLicense(md)) {
				BillingServiceProvider bill = BillingServiceProvider
						.get(SpTrainerApplication.getBranding().getBillingServiceId(ctx));

				// A dummy billing provider only shows a message. Otherwise the flow jumps to the
				// "categoryBuy" stage; the extended-info extra is false only for a category
				// displayed as "Beginner".
				if (bill.isDummy()) {
					bill.showBuyMessage(getActivity());
					return;
				}

				Intent buyCategory = FlowEngine.getEngine().skipToStage(getActivity(), getActivity().getIntent(), "categoryBuy");
				buyCategory.putExtra("com.velbetec.speechtrainer.sp.CATEGORY_ID_TO_BUY", mCategory.getId());
				buyCategory.putExtra("com.velbetec.speechtrainer.sp.CATEGORY_TYPE", mType);
				buyCategory.putExtra("com.velbetec.speechtrainer.sp.CATEGORY_EXTENDED_INFO", !(mCategory.getDisplayName().equals("Beginner")));
				startActivity(buyCategory);
				return;
			}
			// Lock feedback: locked sound, the lock drawable reversing over 2500 ms, and a red
			// "complete previous first" message.
			if (!isUnitAccessibleInCategory(md)) {
				mLessonId = String.valueOf(md.Id);
				SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickLockedItem, mLessonId, md.Id);
				((SpUiActivityBase) this.ctx).createSound(R.raw.locked);
				Drawable drawable = ctx.getResources().getDrawable(R.drawable.unit_lock);
				TransitionDrawable redWhiteLockTransition = ((TransitionDrawable) drawable);
				RowViewHolder viewHolder = (RowViewHolder) v.getTag();
				viewHolder.unitStatus.setImageDrawable(redWhiteLockTransition);
				redWhiteLockTransition.reverseTransition(2500);
				AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
				AlphaAnimation fadeOut = new AlphaAnimation(1, 0);

				viewHolder.unitDownloadIndicator.setText(this.ctx.getString(R.string.complete_previous_first));
				viewHolder.unitDownloadIndicator.setTextColor(this.ctx.getResources().getColor(R.color.red));
				viewHolder.unitDownloadIndicator.startAnimation(fadeIn);
				viewHolder.unitDownloadIndicator.startAnimation(fadeOut);

				fadeIn.setDuration(100);
				fadeIn.setFillAfter(true);
				fadeOut.setDuration(100);
				fadeOut.setFillAfter(true);
				// fadeIn's offset is never set, so it is 0, and the warning starts fading after
				// 4800 ms; fill-after keeps the text hidden once the fade ends.
				fadeOut.setStartOffset(4800 + fadeIn.getStartOffset());
				return;
			}
			openUnit(md);
			
		}

		public void openUnit(UnitMetadata md) {
			if (this.isUnitAccessibleInCategory(md)) {
				// Opens the unit only when its files are local and it isn't still in the pending
				// list; otherwise it starts a download.
				if (md.isLocallyStoredUnit() && !downloadedButUnzipped.contains(md)) {
					mLessonId = String.valueOf(md.Id);
					SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickLesson, mLessonId, md.Id);
					// Remember where user has stopped
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
					SharedPreferences.Editor editor = sp.edit();
					// Saved per category id; onActivityCreated reads it back to scroll to this
					// unit. commit writes synchronously, before the next activity starts.
					editor.putLong(String.valueOf(category.getId()), md.Id);
					editor.commit();

					SpLog.i(TAG, "Selected unit '%s', ID %d", md.Name, md.Id);

					// Start unit session
					int requestCode = 1;

					Activity enclosingActivity = (Activity) ctx;
					// The next flow stage receives the unit id, the category id and the type;
					// request code 1 is used for the result.
					Intent intent = FlowEngine.getEngine().skipToNextStage(ctx, enclosingActivity.getIntent());
					intent.putExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", md.Id);
					intent.putExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", category.getId());
					intent.putExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_TYPE", mType);
					if (SpTrainerApplication.getConfig().isAutoDownloadCriteriaSatisfied(ctx)) {
						if (willNextUnitBeAccessible(md)) {
							// willNextUnitBeAccessible already confirmed that index + 1 is inside
							// items, so this get stays in range.
							UnitMetadata nextMd = items.get(items.indexOf(md) + 1);
							UnitsProvider.getInstance().downloadUnit(nextMd.Id, category.getId());
						}
					}
					((Activity) ctx).startActivityForResult(intent, requestCode);

				} else {
						// Tapping a unit that is already downloading does nothing.
						if (!UnitsProvider.getInstance().isUnitDownloading(md.Id)) {
							SpLog.i(TAG, "We are over %s", Utils.isOnWifiNetwork(ctx.getApplicationContext()) ? "Wifi connection" : "mobile network.");
							SpLog.i(TAG, "User requested to download of unit %s with id %d", md.Name, md.Id);
							((SpUiActivityBase) CatalogFragment.this.getActivity()).createSound(R.raw.download_start);
							mLessonId = String.valueOf(md.Id);
							SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.DownloadStateStarted, mLessonId, md.Id);
							UnitsProvider.getInstance().downloadUnit(md.Id, category.getId());
							downloadedButUnzipped.add(md);// Not ready to open until the download completes
							mUnitListView.invalidateViews();
						}
				}
			} else {//Unit is not accessible
				((SpUiActivityBase) CatalogFragment.this.getActivity()).createSound(R.raw.locked);
			}
		}

		protected void setCategoryAppearance(View v) {
			TextView categoryName = (TextView) v.findViewById(R.id.category_name);
			TextView categoryDescription = (TextView) v.findViewById(R.id.category_description);
			TextView categoryAdditionalInfo = (TextView) v.findViewById(R.id.category_additional_info);
			TextView categoryCoverage = (TextView) v.findViewById(R.id.category_coverage);
			ViewGroup categoryScaleBackground = (ViewGroup) v.findViewById(R.id.category_difficulty_scale);
			ImageView categoryDifficultyArrow = (ImageView) v.findViewById(R.id.category_difficulty_gauge_arrow);
			View bottomLine = v.findViewById(R.id.bottom_line);
			ImageView categoryImage = (ImageView) v.findViewById(R.id.category_image);
			ImageButton buyButton = (ImageButton) v.findViewById(R.id.buy_button);
			View categoryCoverageBackground = v.findViewById(R.id.category_coverage_background);

			// An empty URL becomes null so only the placeholder image is shown.
			Picasso.with(getActivity()).load(TextUtils.isEmpty(mCategory.getImageURL()) ? null : mCategory.getImageURL()).placeholder(R.drawable.shop_ic_openbook).into(categoryImage);

			// 0x000000 has zero alpha, so it stays a transparent color when the category has no
			// color. The stored hex is given without '#', which is added here.
			int hexColor = 0x000000;
			if (!TextUtils.isEmpty(category.getHexCategoryColor())) {
				hexColor = Color.parseColor('#' + category.getHexCategoryColor());
			}

			categoryName.setText(category.getDisplayName());
			categoryDescription.setText(category.getDescription());
			bottomLine.setBackgroundColor(hexColor);
			categoryName.setTextColor(hexColor);

			int numberOfLevels = categoryUtils.getNumberOfLevelsInCategory(category);
			int passedLevels = TrainerApplication.getSessionsScoresStorage().getPassedQuizNumber(category);
			PurchasePlan relevantPurchasePlan = categoryUtils.getRelevantPurchasePlan(category, getActivity().getApplicationContext());
			boolean isLicensed = isCategoryLicensed();

			// The buy button replaces the coverage badge only when the category is unlicensed and
			// a purchase plan exists.
			boolean canBuy = (!isLicensed && relevantPurchasePlan != null);
			if (canBuy) {
				categoryCoverageBackground.setVisibility(View.INVISIBLE);
				buyButton.setVisibility(View.VISIBLE);
				buyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BillingServiceProvider bill = BillingServiceProvider.get(SpTrainerApplication.getBranding()
								.getBillingServiceId(getActivity()));

						if (bill.isDummy()) {
							bill.showBuyMessage(getActivity());
							return;
						}

						Intent buyCategory = FlowEngine.getEngine().skipToStage(getActivity(), getActivity().getIntent(), "categoryBuy");
						buyCategory.putExtra("com.velbetec.speechtrainer.sp.CATEGORY_ID_TO_BUY", mCategory.getId());
						buyCategory.putExtra("com.velbetec.speechtrainer.sp.CATEGORY_TYPE", mType);
						buyCategory.putExtra("com.velbetec.speechtrainer.sp.CATEGORY_EXTENDED_INFO", !(mCategory.getDisplayName().equals("Beginner")));
						startActivity(buyCategory);
					}
				});
				if (!isSubscription) {
					categoryAdditionalInfo.setText(getString(R.string.num_levels_format, numberOfLevels));
				}
			} else {
				categoryCoverageBackground.setVisibility(View.VISIBLE);
				buyButton.setVisibility(View.INVISIBLE);

				// Coverage is passed levels over total levels, truncated to a whole percent.
				// Example: 3 of 8 levels gives 37.
				int coveragePercentage = (int) (100 * (((double) passedLevels) / (double) numberOfLevels));
				categoryCoverage.getBackground().setLevel(coveragePercentage);
				categoryCoverage.setText(coveragePercentage + "%");

				if (isLicensed) {
					categoryAdditionalInfo.setText(getString(R.string.purchased));
					categoryAdditionalInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.catalogue_ic_purchased, 0, 0, 0);
				}
			}

			int minDifficulty = category.getStartLevel();
			int maxDifficulty = category.getEndLevel();
			// Multiplying by 2 and dividing by 2 leaves the sum of the start and end levels, which
			// is twice their average. Example: levels 2 to 5 give 7, that is 3.5 at half-step
			// resolution.
			int avgDifficultyDoubleResolution = (minDifficulty + maxDifficulty) * 2 / 2;
			categoryDifficultyArrow.getDrawable().setLevel(avgDifficultyDoubleResolution);

			// Clearing first keeps a recycled header from stacking scale images; one image is
			// added per level, inclusive. Example: levels 2..5 add four images with levels 2, 3, 4
			// and 5.
			categoryScaleBackground.removeAllViews();
			for (int level = minDifficulty; level <= maxDifficulty; level++) {
				ImageView levelImg = (ImageView) View.inflate(getActivity(), R.layout.catalog_category_difficulty_level, null);
				categoryScaleBackground.addView(levelImg);
				levelImg.getDrawable().setLevel(level);
			}
		}

		protected void setLevelAppearance(RowViewHolder viewHolder, int position) {

			UnitMetadata unitMetadata = (UnitMetadata) getitems().get(position - 1);

			// Recycled rows keep the visibility left from their earlier unit, so each state below
			// sets visibility again.
			viewHolder.unitCoverage.setVisibility(View.GONE);
			if (isSubscription) {
				// Subscriptions show "New" for positions in mNewUnitsIndices. Other users see
				// "free" when the unit's index in the full, untruncated category list is below the
				// free unit count.
				if (mNewUnitsIndices.contains(position)) {// Display "New!" label
					viewHolder.sideBanner.setVisibility(View.VISIBLE);
					viewHolder.sideBanner.setImageResource(R.drawable.catalog_ic_new);
				} else {
					viewHolder.sideBanner.setVisibility(View.INVISIBLE);
				}
			}else {
				List<UnitMetadata> categoryUnitsMetadata = UnitsProvider.getInstance().getAllUnitMetadata(category);
				int unitIndex = categoryUnitsMetadata.indexOf(unitMetadata);
				if (unitIndex < category.getFreeUnits()) {
					viewHolder.sideBanner.setVisibility(View.VISIBLE);
					viewHolder.sideBanner.setImageResource(R.drawable.catalogue_ic_free);
				} else {
					viewHolder.sideBanner.setVisibility(View.INVISIBLE);
				}
			}
			viewHolder.unitName.setText(unitMetadata.Name);
			viewHolder.unitDownloadIndicator.setVisibility(View.INVISIBLE);
			viewHolder.unitStars.setVisibility(View.VISIBLE);
			Picasso.with(getActivity()).load(unitMetadata.PosterImageUrl).placeholder(R.drawable.unit_missing_image)
					.into(viewHolder.unitImage);
			// States in order: locked, stored locally, downloading, not downloaded but graded, not
			// yet started.
			if (!isUnitAccessibleInCategory(unitMetadata)) {
				viewHolder.unitProgress.getDrawable().setLevel(100);
				viewHolder.unitDownloadIndicator.setVisibility(View.INVISIBLE);
				viewHolder.unitDownloadProgressBar.setVisibility(View.INVISIBLE);
				viewHolder.unitStars.setVisibility(View.INVISIBLE);
				viewHolder.unitStatus.setVisibility(View.VISIBLE);
				viewHolder.unitStatus.setImageResource(R.drawable.catalogue_ic_locked_unit);
			} else {
				// Returns a unit only when one is ready; it decides the speaking-unit branch and
				// the graded branch below.
				Unit unit = UnitsProvider.getInstance().retreiveReadyUnit(unitMetadata.Id);
				List<SessionGrades> grades = sm.getSessionsForDialogUnit(unitMetadata);
				if (unitMetadata.isLocallyStoredUnit()) {
					viewHolder.unitStatus.setVisibility(View.INVISIBLE);
					viewHolder.unitDownloadProgressBar.setVisibility(View.INVISIBLE);
					if (unit instanceof SpeakingV3Unit) {
						UnitCoverageAndScore score = sm.getUnitCoverageAndScore(unitMetadata);
						float imageScoreLevel;
						// Coverage is capped at 1 and scaled to a level from 0 to 10; the text is
						// that level × 10. Example: 0.45 gives level 4, since the cast drops 4.5
						// to 4, and the text "45%"; 1.3 gives 10 and "100%".
						if (score.getUnitCoverage() <= 1) {
							imageScoreLevel = 10 * score.getUnitCoverage();
						} else {
							imageScoreLevel = 10;
						}
						viewHolder.unitProgress.getDrawable().setLevel(((int) imageScoreLevel));
						viewHolder.unitStars.setVisibility(View.VISIBLE);
						viewHolder.unitStars.setImageResource(R.drawable.dashboard_ic_stars);
						int unitScore = ScoreAndProgressUtils.getUnitScore((SpeakingV3Unit)unit);
						viewHolder.unitStars.getDrawable().setLevel(unitScore);
						viewHolder.unitCoverage.setVisibility(View.VISIBLE);
						viewHolder.unitCoverage.setText(String.format("%d%%", ((int) (imageScoreLevel * 10))));
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
						SharedPreferences.Editor edit = sp.edit();
						// The star score is saved with a synchronous commit each time this row is
						// bound.
						edit.putInt(LEVEL_LAST_SCORE + "_" + String.valueOf(unitMetadata.Id), unitScore).commit();
					} else {
						viewHolder.unitStars.setVisibility(View.INVISIBLE);
					}
					viewHolder.unitDownloadIndicator.setVisibility(View.INVISIBLE);
					viewHolder.unitStatus.setImageResource(R.drawable.catalogue_ic_arrow);
				} else if (UnitsProvider.getInstance().isUnitDownloading(unitMetadata.Id)) {// Is downloading
					UnitCoverageAndScore score = sm.getUnitCoverageAndScore(unitMetadata);
					float imageScoreLevel;
					if (score.getUnitCoverage() <= 1) {
						imageScoreLevel = 10 * score.getUnitCoverage();
					} else {
						imageScoreLevel = 10;
					}
					viewHolder.unitCoverage.setVisibility(View.INVISIBLE);
					viewHolder.unitCoverage.setText(String.format("%d%%", ((int) (imageScoreLevel * 10))));
					viewHolder.unitStatus.setVisibility(View.GONE);
					UnitsProvider.DownloadingUnit downloadingUnit = UnitsProvider.getInstance().getUnitAtDownloading(unitMetadata.Id);
					// Exact progress is shown only when the provider tracks the unit and the
					// service is downloading it; otherwise only the plain "downloading" text
					// appears.
					if (downloadingUnit != null && DownloaderService.isDownloadingUnit(unitMetadata.Id)) {
						int downloadPercentage = downloadingUnit.getProgress();
						// Clamped to 1..100 so the bar is visible from the start. Example: 0 shows
						// 1% and 130 shows 100%.
						downloadPercentage = Math.max(1, downloadPercentage);
						if (downloadPercentage > 100) {
							downloadPercentage = 100;
						}
						viewHolder.unitDownloadIndicator.setVisibility(View.VISIBLE);
						viewHolder.unitDownloadIndicator.setText(String.format("%d%% %s", downloadPercentage, getString(R.string.downloading)));
						// Removes the green tint that onUnitDownloaded may have left on a recycled
						// row.
						viewHolder.unitDownloadProgressBar.getProgressDrawable().clearColorFilter();
						viewHolder.unitDownloadProgressBar.setVisibility(View.VISIBLE);
						viewHolder.unitDownloadProgressBar.setProgress(downloadPercentage);
					} else {
						viewHolder.unitDownloadIndicator.setVisibility(View.VISIBLE);
						viewHolder.unitDownloadIndicator.setText(getString(R.string.downloading));
					}

					viewHolder.unitStars.setVisibility(View.GONE);
				} else if (unit == null && grades.size() > 0) {// Not even in
																// downloading,
																// but had some
																// grades
					viewHolder.unitDownloadProgressBar.setVisibility(View.INVISIBLE);

					// Graded "SpeakV3" units show stars from metadata. Progress is full (10) once
					// quiz scores exist; otherwise it is the number of graded sessions. Example: 3
					// sessions give level 3.
					if (unitMetadata.Type.equals("SpeakV3")) {
						viewHolder.unitStars.setVisibility(View.VISIBLE);
						viewHolder.unitStars.setImageResource(R.drawable.dashboard_ic_stars);
						viewHolder.unitStars.getDrawable().setLevel(ScoreAndProgressUtils.getUnitScore(unitMetadata));
						if (sm.getQuizScores(unitMetadata) != null) {
							viewHolder.unitProgress.getDrawable().setLevel(10);
						} else {
							viewHolder.unitProgress.getDrawable().setLevel(grades.size());
						}
					} else {
						viewHolder.unitStars.setVisibility(View.INVISIBLE);
					}
					viewHolder.unitDownloadIndicator.setVisibility(View.INVISIBLE);
					viewHolder.unitStatus.setVisibility(View.VISIBLE);
					if (isUnitAccessibleInCategory(unitMetadata)) {
						viewHolder.unitStatus.setImageResource(R.drawable.catalogue_ic_arrow);
					} else {
						viewHolder.unitStatus.setImageResource(R.drawable.catalogue_ic_locked_unit);
					}
				} else {// there are no grades, thus the user has not began unit
						// yet.
					viewHolder.unitProgress.getDrawable().setLevel(0);
					viewHolder.unitStars.setVisibility(View.INVISIBLE);
					viewHolder.unitStatus.setVisibility(View.VISIBLE);

					viewHolder.unitStatus.setImageResource(R.drawable.catalogue_ic_arrow);
					viewHolder.unitDownloadProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Subscriptions make every unit accessible. Otherwise the unit's index comes from the
		 * fragment's mUnitAdapter, which has to be assigned by now. Example: with 3 free units,
		 * achievement 4 and no license, index 2 is open, index 4 is closed as not free, and index
		 * 5 is beyond the achievement.
		 */
		protected boolean isUnitAccessibleInCategory(UnitMetadata md) {
			if (!isSubscription) {
				UserDataManager userData = TrainerApplication.getUserData();
				int index = CatalogFragment.this.mUnitAdapter.items.indexOf(md);
				if (index < 0) {
					return false;
				} else if (index > categoryAchievement && !type.equals("Pronounciation")) {
					// can't access a unit beyond the user's current
					// achievement
					return false;
				} else if (index < mCategory.getFreeUnits() || userData.getLicensedCategories().contains(mCategory.getId())) // free or licensed
					return true;
				else
					// not accessible if still not purchased
					return false;
			}

			return true;

		}

		public boolean willNextUnitBeAccessible(UnitMetadata md) {
			// True only when a next unit exists, its index is achievement + 1, and it is free or
			// the category is licensed. Example: with achievement 2 and md at index 2, the next
			// index 3 qualifies if 3 is below the free count or the category is licensed.
			int nextItemIndex = items.indexOf(md) + 1;
			return nextItemIndex < items.size() && (categoryAchievement + 1 == nextItemIndex)
					&& (nextItemIndex < category.getFreeUnits() || isCategoryLicensed());
		}

		/*
		 * Raises the stored achievement so that it covers the leading run of
		 * units whose quiz has already been scored.
		 */
		protected void normalizeCategory() {
			List<UnitMetadata> scoredUnits = sm.getScoredQuizUnits();
			int i;
			// i stops at the first unscored unit, so it counts the scored units at the start of
			// the list.
			for (i = 0; i < items.size(); i++) {
				UnitMetadata current = items.get(i);
				if (!scoredUnits.contains(current)) {
					break;
				}
			}
			// Records the last unit of that run. Example: units 0-2 are scored and unit 3 isn't,
			// so i is 3; with achievement 1, items[2] is recorded and the value is reread from
			// storage.
			if (i > categoryAchievement) {
				sm.addAchievement(category, items.get(i - 1));
				categoryAchievement = sm.getAchievement(category);
			}
		}

		protected boolean isUnitNotFreeAndUserHasNoLicense(UnitMetadata md) {
			// Subscriptions send a unit to the buy flow only when the license has expired and the
			// unit isn't stored locally.
			if (isSubscription) {
				boolean isDownloaded = md.isLocallyStoredUnit();
				boolean isLicenseExpired = SpTrainerApplication.getUserData().isLicenseExpired();
				return isLicenseExpired && !isDownloaded;
			}
			// Units that are missing, free, or lie before the end of the free run are not sent to
			// buy; there the progress lock decides. Example: with 3 free units, achievement 3 and
			// no license, index 4 opens the buy flow.
			int index = CatalogFragment.this.mUnitAdapter.items.indexOf(md);
			if (index < 0) {
				return false;
			} else if (index < mCategory.getFreeUnits()) // free unit
				return false;
			else if (categoryAchievement < mCategory.getFreeUnits())
				return false;
			else if (isCategoryLicensed()) // has been purchased
				return false;
			else
				// not accessible if still not purchased
				return true;
		}

		protected boolean isCategoryLicensed() {
			return TrainerApplication.getUserData().getLicensedCategories().contains(mCategory.getId());
		}

		/**
		 * Caches one unit row's child views. unitName and unitDownloadIndicator are cast to
		 * CustomTextView, so the row layout has to use that class for them.
		 */
		protected class RowViewHolder {
			public ImageView unitStars;
			public TextView unitName;
			public ImageView unitProgress;
			public ImageView unitStatus;
			public TextView unitDownloadIndicator;
			public ImageView unitImage;
			public ImageView sideBanner;
			public TextView unitCoverage;
			public ProgressBar unitDownloadProgressBar;

			public RowViewHolder(View v) {
				unitStars = (ImageView) v.findViewById(R.id.unit_stars);
				unitName = (CustomTextView) v.findViewById(R.id.unit_name);
				unitProgress = (ImageView) v.findViewById(R.id.unit_progress);
				unitStatus = (ImageView) v.findViewById(R.id.unit_status);
				unitDownloadIndicator = (CustomTextView) v.findViewById(R.id.unit_download_indicator);
				unitImage = (ImageView) v.findViewById(R.id.unit_image);
				sideBanner = (ImageView) v.findViewById(R.id.unit_side_banner);
				unitCoverage = (TextView) v.findViewById(R.id.unit_coverage_percentage);
				unitDownloadProgressBar = (ProgressBar) v.findViewById(R.id.unit_download_progress_bar);
			}
		}
	}

}
