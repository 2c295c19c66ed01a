/*
 * Shows the dashboard whose category list layout depends on the license: non-subscription users
 * see two categories per row, subscription users see one. onCreate registers with the flow engine,
 * builds the adapter and the left sliding menu with its button, listens for progress syncs, logs
 * the dashboard load, and registers a tracker that reports profile flows. Each onResume replaces a
 * second tracker that reports shop and profile stages, then redraws the rows. onDestroy disables
 * both trackers and removes the sync listener, and the shop is opened through onShopClicked(View).
 */
package com.velbetec.speechtrainer.sp.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.ProgressSyncTask;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.adapters.CategoryBaseAdapter;
import com.velbetec.speechtrainer.sp.ui.adapters.DoubleCategoryListAdapter;
import com.velbetec.speechtrainer.sp.ui.adapters.SideMenuListAdapter;
import com.velbetec.speechtrainer.sp.ui.adapters.SideMenuListBaseAdapter;
import com.velbetec.speechtrainer.sp.ui.adapters.SingleCategoryListAdapter;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.util.ArrayList;
import java.util.List;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

public class SpDashboardUiActivity extends SpUiActivityBase implements ProgressSyncTask.SyncListener {
	
	private static final String TAG = "SP_ST_Dashboard";

	/**
	 * Drawn once when the class loads, in the range 1 to 20000000. It is separate from the flat
	 * dashboard's value and is returned by getThisActivityResultCode.
	 */
	public static final int RESULT_CODE_GO_HOME = TrainerApplication.getApplicationRandomizer().nextInt(20000000) + 1;

	protected ListView mCategoryListView;
	private BaseAdapter mCategoryListAdapter;
	private SlidingMenu mSlidingMenu;
	private String ANALYTICS_USER_PROFILE = "user_profile";
	private String ANALYTICS_SHOP = "shop_stage";
	private FlowTrackable mResumeTracker;
	/**
	 * Set once in onCreate. onDestroy disables it without a null check, relying on onCreate having
	 * run.
	 */
	private FlowTrackable mCreateTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlowEngine.getEngine().registerFlowActions(this);

		// getCategoryAdapter does not read any view, so building the adapter here only needs the
		// list view for setAdapter.
		mCategoryListView = (ListView)findViewById(R.id.category_list);
        //Create adapter
        mCategoryListAdapter = getCategoryAdapter();

        mCategoryListView.setAdapter(mCategoryListAdapter);

        // Init side menu
        mSlidingMenu = new SlidingMenu(this);
        // Only the left menu has content, because the secondary menu is an empty View. Swipes are
        // disabled, so the menu opens only through the button, and the behind offset keeps a strip
        // as wide as the menu icon visible.
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mSlidingMenu.setShadowWidth(0);
        mSlidingMenu.setBehindOffset(getResources().getDrawable(R.drawable.dashboard_ic_menu).getIntrinsicWidth());
        mSlidingMenu.setFadeEnabled(false);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(createLeftMenu());
        mSlidingMenu.setSecondaryMenu(new View(this));

        // Set side menu buttons click functionality
        ImageView menuButton = (ImageView) findViewById(R.id.left_side_menu_button);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSideMenu();
            }
        });

		// Mark the activity as a listener for progress changes
		SpTrainerApplication.getLmsConnector().addSyncProgressListener(this);
		
		// Send analytics events
		SpTrainerApplication.getAnalyticsProvider().
				sendMiscCategoryAction(Action.DashboardLoaded, null, null);
	
		// Get notified about every flow choice made by the user
		mCreateTracker = new FlowTrackable() {
					@Override
					public void trackStartStage(String stageId, String initializerId) {

					}

					@Override
					public void trackStartFlow(String flowId,
							String initialStageId, String initializerId) {
						// Only flows that start at the user_profile stage and have an initializer
						// are logged, with the value 1. The literal matches
						// ANALYTICS_USER_PROFILE.
						if ((initializerId != null) && (initialStageId.equals("user_profile"))) {
						String userName = SpTrainerApplication.getUserData().getUsername();
								SpTrainerApplication.getAnalyticsProvider().
						sendUserProfileCategoryAction(Action.ClickMyProfileSmallIcon,
								userName, 1L);
						}
					}
				};
		// Stays registered until onDestroy disables it.
		FlowEngine.getEngine().registerFlowTracker(mCreateTracker);
	}

	protected String getShopButtonText() {
        return getString(R.string.more_lessons);
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Registered again on every resume, alongside the tracker from onCreate; the previous one
		// is disabled, so that trackers never stack. It covers the
		// shop stage and the user profile stage, and only when they have an initializer.
		if (mResumeTracker != null) {
			mResumeTracker.setEnabled(false);
		}
		mResumeTracker = new FlowTrackable() {
					@Override
					public void trackStartStage(String stageId, String initializerId)
					{
						if (initializerId != null) {

							if (stageId.equals(ANALYTICS_SHOP)) {
							SpTrainerApplication.getAnalyticsProvider().
							sendPurchaseCategoryAction(Action.PurchaseActionClickMainShop,
									Label.DashboardScreen.toString(),null);
							}else if (stageId.equals(ANALYTICS_USER_PROFILE)) {
							SpTrainerApplication.getAnalyticsProvider().
							sendUserProfileCategoryAction(Action.NavigationClickMyProfile,
									SpTrainerApplication.getUserData().getUsername(), null);
							}
						}
					}

					@Override
					public void trackStartFlow(String flowId,
											   String initialStageId, String initializerId)
					{
					}
				};
		// Registered alongside the create-time tracker, so a profile flow can be reported by both,
		// one at flow start and one at stage start.
		FlowEngine.getEngine().registerFlowTracker(mResumeTracker);

		// Refresh the list view
        mCategoryListView.invalidateViews();
	}

	@Override
	protected void onDestroy() {
		SpTrainerApplication.getLmsConnector().removeSyncProgressListener(this);
		// Both trackers are disabled before super.onDestroy, so neither reports after this
		// activity is gone.
		mCreateTracker.setEnabled(false);
		if (mResumeTracker != null) {
			mResumeTracker.setEnabled(false);
		}
		super.onDestroy();
	}

	/**
	 * Merges SpeakV3 and Pronounciation categories in that order, then picks the row layout by
	 * license type.
	 */
	protected CategoryBaseAdapter getCategoryAdapter() {
		boolean isSubscription = SpTrainerApplication.getUserData().getLicenseType()
				.equals(UserDataManager.LicenseType.SUBSCRIPTION);

		List<Category> allCategories = UnitsProvider.getInstance().getCategories("SpeakV3");
		allCategories.addAll(UnitsProvider.getInstance().getCategories("Pronounciation"));

		CategoryBaseAdapter categoryAdapter;
		if (!isSubscription) {
			List<Pair<Category, Category>> categoryPairList = new ArrayList<Pair<Category,Category>>();

			int index=0;
			// Each get advances index, so categories pair in order. For example, five categories
			// give (0,1), (2,3) and (4,null). An empty list gives no rows.
			while (index < allCategories.size()) {
				Category leftCategory = allCategories.get(index++);
				Category rightCategory = null;
				// An odd count leaves the last pair's right side null.
				if (index < allCategories.size()) {
					rightCategory = allCategories.get(index++);
				}

				categoryPairList.add(new Pair<Category, Category>(leftCategory, rightCategory));
			}
			categoryAdapter = new DoubleCategoryListAdapter(this,categoryPairList);
		} else {
			categoryAdapter = new SingleCategoryListAdapter(this, allCategories);
		}

		return categoryAdapter;
	}

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_HOME;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.dashboard_layout;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getAnalyticsPageName() {
		return "Dashboard";
	}

	@Override
	protected boolean pageHasAds() {
		return false;
	}

	/**
	 * Failed syncs change nothing. runOnUiThread lets the redraw work whatever thread the sync
	 * reports on.
	 */
	@Override
	public void onSyncFinished(boolean success) {
		if (success) {
            // Perform UI thread operations
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					// Update the UI
					mCategoryListView.invalidateViews();
                }
            });
        }
	}

	/**
	 * On a tap, an item's clickAction takes priority over its intent, and an item with neither
	 * does nothing.
	 */
	private View createLeftMenu() {
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.side_menu, null);
        final ListView lv = (ListView) viewGroup.findViewById(R.id.side_menu_list);
        lv.setAdapter(getSideMenuAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {

                final SideMenuListBaseAdapter.CustomItem item = (SideMenuListBaseAdapter.CustomItem)((Adapter)parent.getAdapter()).getItem(position);

                if (item.clickAction != null) {
                    item.clickAction.onClick(view);
                }
                else if (item.intent != null) {
                    startActivity(item.intent);
                }
            }
        });
        return viewGroup;
    }
	
	protected SideMenuListBaseAdapter getSideMenuAdapter() {
		return new SideMenuListAdapter(this);
	}

    protected void openSideMenu() {
        mSlidingMenu.showMenu();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu, and only leaves the activity when the menu is
        // already closed.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * View-argument form suited to a layout onClick attribute. A dummy billing provider shows its
     * buy message, and a real one starts the "shop" flow with no extra analytics call.
     */
    public void onShopClicked(View v) {
       BillingServiceProvider bill = BillingServiceProvider.get(SpTrainerApplication.
    		   getBranding().getBillingServiceId(getApplicationContext()));
       if (bill.isDummy()) {
       bill.showBuyMessage(this);
       } else {
       FlowEngine.getEngine().startFlow(
       "shop", this);
       }
    }
}
