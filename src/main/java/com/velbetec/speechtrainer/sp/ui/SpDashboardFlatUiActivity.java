/*
 * Shows the flat-style dashboard: one list of lesson categories gathered from two unit groups, a
 * header with the user's name and round profile picture, a left sliding side menu, and a shop
 * button. onCreate finds the views, then builds the menu, category list and account flags, then
 * attaches the click listeners, and each step uses fields the one before it set. Every onResume
 * replaces the analytics flow tracker, redraws the category rows and refreshes the picture and
 * name. A successful progress sync redraws the rows on the UI thread, and onDestroy drops the sync
 * listener and disables the current tracker.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.CircularProfilePictureView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.ProgressSyncTask;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.facebook.FacebookUtilities;
import com.velbetec.speechtrainer.sp.ui.adapters.CategoryBaseAdapter;
import com.velbetec.speechtrainer.sp.ui.adapters.DashboardListAdapter;
import com.velbetec.speechtrainer.sp.ui.adapters.SideMenuListAdapter;
import com.velbetec.speechtrainer.sp.ui.adapters.SideMenuListBaseAdapter;
import com.velbetec.speechtrainer.sp.ui.utilities.GraphicsUtil;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.io.File;
import java.util.List;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

public class SpDashboardFlatUiActivity extends SpUiActivityBase implements ProgressSyncTask.SyncListener{

	private static final String TAG = "SP_ST_Dashboard";
	/**
	 * Drawn once when the class loads: nextInt(20000000) gives 0 to 19999999, and the +1 moves the
	 * range to 1 to 20000000, so the code is never 0. It stays fixed for the life of the process.
	 */
	public static final int RESULT_CODE_GO_HOME = TrainerApplication.getApplicationRandomizer().nextInt(20000000) + 1;

	protected ListView mCategoryListView;
	protected List<Category> mDashboardCategories;
	private BaseAdapter mCategoryListAdapter;
	private ImageView mMenuButton;
	private SlidingMenu mSlidingMenu;
	private Button mShopButton;
	private ImageView mUserProfilePicture;
	private ImageView mUserProfileSideImage;
	private CircularProfilePictureView mFacebookProfilePic;
	private File mUserProfilePicFile;
	/**
	 * Written only by setPicture, on the non-Facebook branch.
	 */
	private boolean mUserProfileExists;
	/**
	 * Profile picture dimension in pixels divided by the screen density. For example, 96 px at
	 * density 2.0 gives 48. Only its sign is used, as a guard before decoding the picture file.
	 */
	private int mUserProfilePictureSize;
	/**
	 * Border padding set at the start of setPicture and reused by setUserProfilePicture, which
	 * setPicture calls afterwards, so the value is always set before that use.
	 */
	private int mPadding;
	private TextView mUserName;
	private TextView mHeader;
	/**
	 * Both account flags are read once in initObjects and are not re-read on resume, while
	 * setPicture and setUserName branch on them every time.
	 */
	private boolean mIsGuest;
	private boolean mIsFacebookAccount;
	/**
	 * Stage ids that the resume tracker compares against to choose which analytics event to send.
	 */
	private String ANALYTICS_USER_PROFILE = "user_profile";
	private String ANALYTICS_SHOP = "shop_stage";
	/**
	 * Tracker from the latest resume. It is disabled before being replaced and again in onDestroy,
	 * so only one is active at a time.
	 */
	private FlowTrackable mResumeTracker;

	View.OnClickListener sideMenuOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSideMenu();
		}
	};
	
	View.OnClickListener shopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onShopClicked();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this activity with the flow engine before any view is set up.
		FlowEngine.getEngine().registerFlowActions(this);

		// Order matters: initObjects sets the header text and the list adapter on views that
		// initViews finds, and setActions attaches listeners to the buttons found there.
		initViews();
		initObjects();
		setActions();
		
		// Mark the activity as a listener for progress changes
		SpTrainerApplication.getLmsConnector().addSyncProgressListener(this);
		
		// Send analytics events
        sendAnalyticsEvents();
	}

	protected String getShopButtonText() {
		return getString(R.string.more_lessons);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so rows show progress that changed on other screens, and the
		// picture file is decoded again in case it was replaced.
		registerAnalyticsEvents();
		mCategoryListView.invalidateViews();
		setPicture();
	}

	@Override
	protected void onDestroy() {
		SpTrainerApplication.getLmsConnector().removeSyncProgressListener(this);
		if (mResumeTracker != null) {
			mResumeTracker.setEnabled(false);
		}
		super.onDestroy();
	}

	private void initViews(){
		mShopButton = (Button) findViewById(R.id.shop_btn);
		mMenuButton = (ImageView) findViewById(R.id.left_side_menu_button);
		mUserProfilePicture = (ImageView) findViewById(R.id.dashboard_user_image);
		mCategoryListView = (ListView) findViewById(R.id.category_list);
		mUserProfileSideImage = (ImageView) findViewById(R.id.dashboard_profile_side_image);
		mUserName = (TextView) findViewById(R.id.dashboard_user_name);
		mHeader = (TextView) findViewById(R.id.my_english);
		mFacebookProfilePic = (CircularProfilePictureView) findViewById(R.id.dashboard_facebook_user_image);
		// Dividing by density turns the pixel value from getDimension back into
		// density-independent units.
		mUserProfilePictureSize = (int)(getResources().getDimension(R.dimen.user_profile_picture_size) / getResources().getDisplayMetrics().density);
	}

	protected void initObjects() {
		// Init side menu
		mSlidingMenu = new SlidingMenu(this);
		// LEFT_RIGHT with an empty View as the secondary menu leaves only the left menu with
		// content. TOUCHMODE_NONE stops swipes from opening it, so only the menu button does. The
		// behind offset keeps a strip as wide as the menu icon visible.
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSlidingMenu.setShadowWidth(0);
		mSlidingMenu.setBehindOffset(getResources().getDrawable(R.drawable.dashboard_ic_menu).getIntrinsicWidth());
		mSlidingMenu.setFadeEnabled(false);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mSlidingMenu.setMenu(createLeftMenu());
		mSlidingMenu.setSecondaryMenu(new View(this));
		
		// addAll appends to the list that getCategories returns, so SpeakV3 categories come first
		// and Pronounciation ones follow.
		mDashboardCategories = UnitsProvider.getInstance().getCategories("SpeakV3");
		mDashboardCategories.addAll(UnitsProvider.getInstance().getCategories("Pronounciation"));
		
		// Must come after mDashboardCategories is filled, because the default adapter is built
		// over that list.
		mCategoryListAdapter = getCategoryAdapter();
		mCategoryListView.setAdapter(mCategoryListAdapter);

		// The user counts as a guest when the stored credentials are the defaults. A guest gets
		// neither a side icon change nor a name in the header.
		mIsGuest = SpTrainerApplication.getUserData().isDefaultCredentials();
		// A Facebook account is assumed whenever a Facebook user object exists at creation time.
		mIsFacebookAccount = FacebookUtilities.fbUser!=null ? true : false;
		mUserProfilePicFile = new File(TrainerApplication.getConfig().getProfileFilePath());
		// The string resource holds HTML markup, and fromHtml turns it into styled text.
		mHeader.setText(Html.fromHtml(getString(R.string.velbetec_bold)));
	}
	
	/**
	 * Default adapter over the combined category list. Subclasses can return another
	 * CategoryBaseAdapter.
	 */
	protected CategoryBaseAdapter getCategoryAdapter() {
		return new DashboardListAdapter(this,mDashboardCategories);
	}
	
	protected void invalidateListViews() {
		mCategoryListView.invalidateViews();
	}

	/**
	 * Facebook users get the circular Facebook view with their id. Everyone else gets the local
	 * view, filled only when the profile file exists, the size is positive and the file decodes.
	 * Otherwise the local view keeps whatever it showed before.
	 */
	private void setPicture() {
		mPadding = (int)getResources().getDimension(R.dimen.user_profile_border_size);
		if(mIsFacebookAccount){
			mFacebookProfilePic.setVisibility(View.VISIBLE);
			mUserProfilePicture.setVisibility(View.GONE);
			mUserProfileSideImage.setImageResource(R.drawable.my_profile_facebook_ic);
			mFacebookProfilePic.setProfileId(FacebookUtilities.fbUser.getId());
			// Stores the Facebook name as the alias, which setUserName then displays unchanged.
			SpTrainerApplication.getConfig().setUserAlias(FacebookUtilities.fbUser.getName());
			mFacebookProfilePic.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
			mFacebookProfilePic.setPadding(mPadding, mPadding, mPadding, mPadding);
			mFacebookProfilePic.invalidate();
		}else{
			mFacebookProfilePic.setVisibility(View.GONE);
			mUserProfilePicture.setVisibility(View.VISIBLE);
			if(!mIsGuest)
				mUserProfileSideImage.setImageResource(R.drawable.my_profile_mail_ic);
			mUserProfileExists = mUserProfilePicFile.exists();
			if(mUserProfileExists && mUserProfilePictureSize > 0){
				// decodeFile returns null for an unreadable or non-image file, and the null check
				// below then skips the update.
				Bitmap bitmapToCrop = BitmapFactory.decodeFile(mUserProfilePicFile.toString());
				if(bitmapToCrop != null){
					Bitmap croppedImage = GraphicsUtil.getCircleBitmap(bitmapToCrop);
					setUserProfilePicture(croppedImage);
				}
			}
		}
		if(!mIsGuest)
			setUserName();
	}
	
	/**
	 * For non-Facebook users an email-like alias is shortened to the part before the first '@'
	 * with its first letter uppercased. For example, "sam@d" has atSign 3 and gives "S" + "am" =
	 * "Sam". An alias with no '@', or with '@' at index 0, is shown as it is.
	 */
	private void setUserName() {
		String userName = SpTrainerApplication.getConfig().getUserAlias();
		if(!mIsFacebookAccount){
			int atSign = userName.indexOf("@");
			if(atSign > 0)
				userName = userName.substring(0, 1).toUpperCase() + userName.substring(1, atSign);
		}
		mUserName.setText(userName);
		mUserName.invalidate();
	}

	private void setActions() {
		mMenuButton.setOnClickListener(sideMenuOnClickListener);
		mShopButton.setOnClickListener(shopClickListener);
	}
	
	/**
	 * A dummy billing provider only shows its buy message. A real one logs a small-shop purchase
	 * click and starts the "shop" flow.
	 */
	private void onShopClicked() {
		BillingServiceProvider bill = BillingServiceProvider.get(SpTrainerApplication.
				getBranding().getBillingServiceId(getApplicationContext()));
		if (bill.isDummy()) {
			bill.showBuyMessage(this);
		} else {
			SpTrainerApplication.getAnalyticsProvider().
			sendPurchaseCategoryAction(Action.PurchaseActionClickSmallShop, null, null);
			FlowEngine.getEngine().startFlow(
					"shop", this);
		}
	}

	/**
	 * Uses mPadding, which setPicture has already set, to draw a white border around the round
	 * picture.
	 */
	private void setUserProfilePicture(Bitmap croppedImage) {
		mUserProfilePicture.setImageBitmap(croppedImage);
		mUserProfilePicture.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		mUserProfilePicture.setPadding(mPadding, mPadding, mPadding, mPadding);
		mUserProfilePicture.invalidate();
	}

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_HOME;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.dashboard_flat_layout;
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
	 * reports on, since views must be touched on the UI thread.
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

	private void sendAnalyticsEvents() {
		SpTrainerApplication.getAnalyticsProvider().
				sendMiscCategoryAction(Action.DashboardLoaded, null, null);
	}
	
	/**
	 * Called from every onResume, so a new tracker is registered each time; the previous one is
	 * disabled, so that trackers never stack. It reports only stages
	 * that have an initializer: the shop stage and the user profile stage.
	 */
	private void registerAnalyticsEvents() {
		if (mResumeTracker != null) {
			mResumeTracker.setEnabled(false);
		}
		mResumeTracker = new FlowTrackable() {
					@Override
					public void trackStartStage(String stageId, String initializerId) {
						if (initializerId != null) {
							if (stageId.equals(ANALYTICS_SHOP)) {
								SpTrainerApplication.getAnalyticsProvider().
								sendPurchaseCategoryAction(Action.PurchaseActionClickMainShop,
										Label.DashboardScreen.toString(),null);
							} else if (stageId.equals(ANALYTICS_USER_PROFILE)) {
								SpTrainerApplication.getAnalyticsProvider().
								sendUserProfileCategoryAction(Action.NavigationClickMyProfile,
										SpTrainerApplication.getUserData().getUsername(), null);
							}
						}
					}

					@Override
					public void trackStartFlow(String flowId,
							String initialStageId, String initializerId) {

					}
				};
		FlowEngine.getEngine().registerFlowTracker(mResumeTracker);
	}
	
	/**
	 * Inflated with no parent because the sliding menu hosts the returned view. On a tap, an
	 * item's clickAction wins over its intent, and an item with neither does nothing.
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
        // Back first closes an open side menu. Only when the menu is closed does it leave the
        // activity.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        }
        else {
            super.onBackPressed();
        }
    }
	
	/**
	 * Public View-argument form, suited to a layout onClick attribute. Unlike the private version,
	 * it sends no analytics event before starting the flow.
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
