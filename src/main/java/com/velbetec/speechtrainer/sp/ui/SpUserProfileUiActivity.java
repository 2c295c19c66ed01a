/*
 * Shows the learner's profile screen: a name and picture that depend on the account type, three
 * percentage pie graphs and two counters that count up from zero, plus actions to sign in, shop,
 * edit credentials and choose a picture. Each onResume rereads account state and recomputes the
 * statistics through setUserData, which calls getCoverageForUser first because that call also
 * builds the unit-id list the later queries use. It then starts the count-up runnables and the
 * repeating sign-in hint, and onPause cancels both; all of them run on the main thread by handler
 * posts. A picture goes through a chooser, an optional crop and onActivityResult, which saves the
 * bitmap to the profile file that the next onResume decodes. Credential edits are checked in the
 * save listener and sent to the LMS in an AsyncTask, whose result updates the name and hides the
 * edit form.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.widget.CircularProfilePictureView;
import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.facebook.FacebookUtilities;
import com.velbetec.speechtrainer.sp.ui.utilities.GraphicsUtil;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;
import com.velbetec.speechtrainer.sp.ui.utilities.ScoreAndProgressUtils;
import com.velbetec.speechtrainer.sp.ui.views.CustomButton;
import com.velbetec.speechtrainer.sp.ui.views.CustomTextView;
import com.velbetec.speechtrainer.sqlite.structures.TotalSpeakingScoreInfo;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welmemex.flowengine.FlowEngine;
import org.xml.sax.SAXException;

/**
 * 
 * The {@link SpUserProfileUiActivity} is the activity showing the user's
 * profile, progress statistics and account actions.
 */
public class SpUserProfileUiActivity extends SpUiActivityBase {
	/**
	 * Log tag returned by getTag and used directly in stopAnimation's debug messages.
	 */
	private static final String TAG = "SP_SpUserProfileUiActivity";

	/**
	 * Taken from the base class when the class loads and handed back by getThisActivityResultCode.
	 */
	public static final int RESULT_CODE_GO_SpUserProfileUiActivity = SpUiActivityBase
			.getActivity_Go_ResultCode();

	private Button mSignInOrShopButton;
	private CustomTextView mUserName;
	private EditText mUserEditPassword;
	private EditText mUserEditName;
	private Button mCancelChangesButton;
	private Button mSaveChangesButton;
	private ImageView mUserProfileSideImage;

	private CustomTextView mSpeakingPercentage;
	private ImageView mSpeakingPieGraphImage;

	private CustomTextView mQuizPercentage;
	private ImageView mQuizPieGraphImage;

	private CustomTextView mCoveragePercentage;
	private ImageView mCoveragePieGrapImage;

	private LinearLayout mDetailsLayout;
	private LinearLayout mEditDetailsLayout;

	private CustomTextView mSentencesSpoken;
	private CustomTextView mStarsEarned;
	private String mUnitIdsAsStringArray;

	private CustomButton mSignInButton;
	private Animation mGrow;
	private Animation mShakeOnYAxis;
	private ImageView mGuestMonsterHand;

	/**
	 * True while the edit form is shown; setViewsVisibility reads it to choose which layout is
	 * shown and enabled, and the edit, cancel and LMS result paths set it.
	 */
	private boolean mEditViewIsVisible;
	/**
	 * Request code for the picker/camera chooser, matched in onActivityResult.
	 */
	private final int SELECT_PICTURE = 100;
	/**
	 * Request code for the crop activity, matched in onActivityResult.
	 */
	private final int CROPPING_PICTURE = 200;
	/**
	 * Extra key under which a camera capture and the crop activity return their bitmap.
	 */
	private final String DATA = "data";
	private ImageView mUserProfilePicture;
	private CircularProfilePictureView mFacebookProfilePic;
	/**
	 * Content URI of a picked image; it is set in onActivityResult and then handed to performCrop
	 * as the crop input.
	 */
	private Uri mUserProfilePictureUri;
	/**
	 * Profile picture file at the configured path; onResume checks whether it exists and decodes
	 * it, and saveUserProfilePicture overwrites it.
	 */
	private File mUserProfilePicFile;
	private boolean mIsGuestAccount;
	private boolean mIsFacebookAccount;
	private boolean mIsEmailAccount;
	private boolean mUserProfileExists;
	/**
	 * The picture dimension in pixels divided by screen density and truncated to int; it is only
	 * compared against zero.
	 */
	private int mUserProfilePictureSize;
	/**
	 * True when a stored picture should replace the default image, that is a non-Facebook account
	 * whose profile file exists.
	 */
	boolean mSetUserProfile;
	private int mPadding;
	/**
	 * Count-up target for stars, filled by setUserData; boxed so the runnable can call toString on
	 * it.
	 */
	private Integer mNumberOfStarsEarned = 0;
	private Integer mNumberOfSpokenSentences = 0;
	private boolean mIsSubscription;
	/**
	 * Whether the repeating hint also shakes the hand image, not only grows the sign-in button.
	 */
	private boolean mShowHandAnimation;

	/**
	 * Milliseconds between runs of the sign-in hint.
	 */
	private final int mRegisterAnimationInterval = 3000;
	/**
	 * Milliseconds between count-up frames, which gives 25 frames per second.
	 */
	private final int mFrameInterval = 40;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound once here; account state, listeners and statistics are refreshed on
		// every onResume instead.
		super.onCreate(savedInstanceState);
		initUiViews();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Must come first: it creates mRegisterHandler, sets the account flags and resolves the
		// profile file that everything below reads.
		initVariablesAndActions();
		// A guest gets the sign-in background and listener on the combined button, and may tap the
		// picture to choose one.
		if (mIsGuestAccount) {
			mUserProfileSideImage.setImageResource(R.drawable.my_profile_camera_ic);
			mSignInOrShopButton.setBackgroundResource(R.drawable.user_profile_sign_in_button);
			mSignInOrShopButton.setOnClickListener(signInClickListener);
			mUserProfilePicture.setOnClickListener(userProfileClickListener);
		} else {
			// A signed-in user gets the shop action instead, and the separate sign-in button is
			// disabled and removed from layout.
			mSignInOrShopButton.setBackgroundResource(R.drawable.shop_button);
			mSignInOrShopButton.setOnClickListener(shopClickListener);
			mSignInButton.setEnabled(false);
			setViewVisibility(mSignInButton, false);
			// Any signed-in account without a Facebook user is treated as an email account, so
			// tapping the name opens the edit form.
			if (!mIsFacebookAccount) {
				mIsEmailAccount = true;
				mUserName.setOnClickListener(editOnClickListener);
				mUserProfilePicture.setOnClickListener(userProfileClickListener);
				mUserProfileSideImage.setImageResource(R.drawable.my_profile_camera_ic);
			} else if (mIsFacebookAccount) {
				// For Facebook, the remote profile picture replaces the local one and the stored
				// alias is overwritten with the Facebook name before setUserName shows it.
				mFacebookProfilePic.setVisibility(View.VISIBLE);
				mUserProfilePicture.setVisibility(View.GONE);
				mUserProfileSideImage.setImageResource(R.drawable.my_profile_facebook_ic);
				mFacebookProfilePic.setProfileId(FacebookUtilities.fbUser.getId());
				SpTrainerApplication.getConfig().setUserAlias(FacebookUtilities.fbUser.getName());
				mFacebookProfilePic.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				mFacebookProfilePic.setPadding(mPadding, mPadding, mPadding, mPadding);
				mFacebookProfilePic.invalidate();
			}

			setUserName();
		}

		// A locally stored picture is used only when the file exists and the account is not
		// Facebook.
		mSetUserProfile = ((mUserProfileExists && mUserProfilePictureSize > 0) && !mIsFacebookAccount);
		if (mSetUserProfile) {
			mFacebookProfilePic.setVisibility(View.GONE);
			mUserProfilePicture.setVisibility(View.VISIBLE);
			// decodeFile returns null for a missing or unreadable file, and then the default image
			// stays.
			Bitmap bitmapToCrop = BitmapFactory.decodeFile(mUserProfilePicFile.toString());
			if (bitmapToCrop != null) {
				Bitmap croppedImage = GraphicsUtil.getCircleBitmap(bitmapToCrop);
				setUserProfilePicture(croppedImage);
			}
		}

		// Equivalent to: the user is a guest and no stored non-Facebook picture is in use.
		mShowHandAnimation = !(((mUserProfileExists && mUserProfilePictureSize > 0)
				&& !mIsFacebookAccount) || !mIsGuestAccount);

		// Both animations are loaded fresh on each resume; the repeating hint runnable starts
		// them.
		mGrow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow);
		mShakeOnYAxis = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.shake_vertical);
		// Fills every count-up target and the flag image.
		setUserData();
		// The count-ups start once their targets are set.
		for (AnimationType type : AnimationType.values()) {
			startAnimation(type);
		}
		// Runs the hint once right away; it then reposts itself every three seconds until onPause.
		startRepeatingTask();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending posts stops the hint and the count-ups from touching views while
		// the activity is paused.
		stopRepeatingTask();
		for (AnimationType type : AnimationType.values()) {
			stopAnimation(type);
		}
	}

	/**
	 * Set the user name according to the log in Mechanism. Uppercase the USER
	 * name in case of mail.
	 * 
	 */
	private void setUserName() {
		// For an email alias, keeps the part before '@' and capitalises its first letter, so
		// "abc@d" shows as "Abc"; with no '@', or '@' first, the alias is shown unchanged.
		String userName = SpTrainerApplication.getConfig().getUserAlias();
		if (mIsEmailAccount) {
			int atSign = userName.indexOf("@");
			if (atSign > 0) {
				userName = String.valueOf(userName.substring(0, 1).toUpperCase())
						+ (userName.substring(1, atSign));
			}
		}
		mUserName.setText(userName);
		mUserName.invalidate();
	}

	/**
	 * Returns completed work as a fraction of the available work across visible units, counting
	 * one quiz and eight dialogs per unit; 3 units give 3 + 24 = 27, and 9 done items give 9 / 27
	 * ≈ 0.33. As a side effect it sets mUnitIdsAsStringArray, which setUserData passes to later
	 * storage queries.
	 */
	private double getCoverageForUser() {
		double totalAvailableQuizes = 0;
		List<Category> availableCategories = new ArrayList<Category>();
		List<Long> availableCategoriesIds = SpTrainerApplication.getUnitsDataStorage()
				.getAvailableCategories();
		for (Long id : availableCategoriesIds) {
			availableCategories.add(UnitsProvider.getInstance().getCategory(id));
		}
		List<UnitMetadata> visibleUnits = getVisibleUnitMetadata(availableCategories);
		totalAvailableQuizes += visibleUnits.size();
		double totalAvailableDialogs = visibleUnits.size() * 8;
		// Builds a parenthesised, comma-separated id list: all units but the last get ", " after
		// them, and the last gets the closing ")", so ids 4, 7 and 9 give "(4, 7, 9)".
		mUnitIdsAsStringArray = "(";
		int oneBeforeLast = visibleUnits.size() - 2;
		int last = visibleUnits.size() - 1;
		// With no visible units, no query runs, the id string stays as just "(" and the coverage
		// is 0.
		if (last >= 0) {
			for (int i = 0; i <= oneBeforeLast; i++) {
				UnitMetadata md = visibleUnits.get(i);
				mUnitIdsAsStringArray += String.format("%s, ", String.valueOf(md.Id));
			}
			UnitMetadata md = visibleUnits.get(last);
			mUnitIdsAsStringArray += String.format("%s)", String.valueOf(md.Id));
			double doneQuizes = SpTrainerApplication.getUnitsDataStorage().getNumberOfDoneQuizes(
					mUnitIdsAsStringArray);
			double doneDialogs = SpTrainerApplication.getUnitsDataStorage().getNumberOfDoneDialogs(
					mUnitIdsAsStringArray);
			double done = doneQuizes + doneDialogs;
			double toDo = totalAvailableQuizes + totalAvailableDialogs;
			return toDo < 1 ? 0 : done / toDo;
		} else {
			return 0;
		}

	}

	/**
	 * Finds relevant units for this user. Currently takes only "SpeakV3" units
	 * into account.
	 * 
	 * @param categories
	 *            the categories to look in
	 * @return list of visible units
	 */
	public List<UnitMetadata> getVisibleUnitMetadata(final List<Category> categories) {
		// Collects units only from categories whose first unit has type "SpeakV3". For a
		// subscription, a category listed in the subscription map is cut to its first N units,
		// where N is the mapped value.
		List<UnitMetadata> visibleUnits = new ArrayList<UnitMetadata>();
		for (final Category category : categories) {
			final List<UnitMetadata> originalList = UnitsProvider.getInstance().getAllUnitMetadata(
					category);
			// All categories containing speak units will appear. Currently
			// takes only "SpeakV3" units into account.
			if (originalList.get(0).Type.equals("SpeakV3")) {
				List<UnitMetadata> limitedList = originalList;

				// Non-subscription licenses, and categories missing from the map, keep every unit.
				if (mIsSubscription) {
					final Map<Long, Long> subscription = SpTrainerApplication.getUserData()
							.getSubscription();
					final Long lastUnit = subscription.get(category.getId());
					if (lastUnit != null) {
						limitedList = new ArrayList<UnitMetadata>(originalList);
						// A limit larger than the list keeps the whole copy: with 10 units a limit
						// of 4 keeps units 0–3, while a limit of 12 keeps all 10.
						if (lastUnit.intValue() <= limitedList.size()) {
							limitedList = limitedList.subList(0, lastUnit.intValue());
						}
					}
				}
				visibleUnits.addAll(limitedList);
			}
		}
		return visibleUnits;
	}

	/**
	 * Calls the runnable directly, so the first hint happens synchronously; later runs come from
	 * its own postDelayed.
	 */
	void startRepeatingTask() {
		mRegisterAnimation.run();
	}

	void stopRepeatingTask() {
		// Only cancels the next scheduled run; a hint animation already started plays to its end.
		mRegisterHandler.removeCallbacks(mRegisterAnimation);
	}

	private Handler mRegisterHandler;
	/**
	 * Repeating sign-in hint, rescheduled on mRegisterHandler every mRegisterAnimationInterval
	 * milliseconds for as long as the activity stays resumed.
	 */
	Runnable mRegisterAnimation = new Runnable() {
		@Override
		public void run() {

			if (mShowHandAnimation) {
				// The hand is shown only for a guest with no profile file; the listener below
				// hides it again once the shake ends.
				int visibilityStatus = (mIsGuestAccount && !mUserProfileExists) ? View.VISIBLE : View.INVISIBLE;
				mGuestMonsterHand.setVisibility(visibilityStatus);
				mShakeOnYAxis.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation anim) {
					}
					@Override
					public void onAnimationRepeat(Animation anim) {
					}
					@Override
					public void onAnimationEnd(Animation anim) {
						mGuestMonsterHand.setVisibility(View.GONE);
					}
				});
				mGuestMonsterHand.startAnimation(mShakeOnYAxis);
				mSignInButton.startAnimation(mGrow);
			} else if (!mShowHandAnimation && mIsGuestAccount) {
				mSignInButton.startAnimation(mGrow);
			}
			// Reposts itself unconditionally, so only stopRepeatingTask ends the cycle.
			mRegisterHandler.postDelayed(mRegisterAnimation, mRegisterAnimationInterval);
		}
	};

	/**
	 * Intializes the UI views.
	 */
	private void initUiViews() {
		// Looks up every view in the layout that getContentViewResourceId supplies to the base
		// class; the casts depend on the view types declared there.
		mSignInOrShopButton = (Button) findViewById(R.id.sign_in_or_shop_button);
		mUserName = (CustomTextView) findViewById(R.id.user_name);
		mUserEditPassword = (EditText) findViewById(R.id.user_edit_password);
		mUserEditName = (EditText) findViewById(R.id.user_edit_name);
		mUserProfileSideImage = (ImageView) findViewById(R.id.user_profile_side_image);
		mDetailsLayout = (LinearLayout) findViewById(R.id.user_details);
		mEditDetailsLayout = (LinearLayout) findViewById(R.id.user_edit_details);

		mSpeakingPieGraphImage = (ImageView) findViewById(R.id.speaking_average_grade);
		mSpeakingPercentage = (CustomTextView) findViewById(R.id.speaking_average_grade_text);

		mQuizPieGraphImage = (ImageView) findViewById(R.id.quiz_average_grade);
		mQuizPercentage = (CustomTextView) findViewById(R.id.quiz_average_grade_text);

		mCoveragePieGrapImage = (ImageView) findViewById(R.id.coverage_circle);
		mCoveragePercentage = (CustomTextView) findViewById(R.id.coverage_text);

		mSignInButton = (CustomButton) findViewById(R.id.sign_in_button);
		mCancelChangesButton = (CustomButton) findViewById(R.id.cancel_changes);
		mSaveChangesButton = (CustomButton) findViewById(R.id.save_changes);
		mSentencesSpoken = (CustomTextView) findViewById(R.id.sentences_spoken);
		mStarsEarned = (CustomTextView) findViewById(R.id.stars_earned);
		mUserProfilePicture = (ImageView) findViewById(R.id.user_profile_picture);
		mFacebookProfilePic = (CircularProfilePictureView) findViewById(R.id.facebook_user_image);
		mGuestMonsterHand = (ImageView) findViewById(R.id.user_profile_hand_image);
	}

	/**
	 * Intializes all user variables and click listeners.
	 */
	private void initVariablesAndActions() {
		// A new handler on each resume; stopRepeatingTask in onPause uses the same one, so the two
		// must stay paired.
		mRegisterHandler = new Handler();
		mPadding = (int) getResources().getDimension(R.dimen.user_profile_border_size);
		// Guest means the stored credentials are the defaults, and Facebook means a Facebook user
		// object is present.
		mIsGuestAccount = SpTrainerApplication.getUserData().isDefaultCredentials();
		mIsFacebookAccount = FacebookUtilities.fbUser != null;
		mSaveChangesButton.setOnClickListener(saveChangesClickListener);
		mCancelChangesButton.setOnClickListener(cancelChangesClickListener);
		mSignInButton.setOnClickListener(signInClickListener);
		UserDataManager.LicenseType licenseType = SpTrainerApplication.getUserData()
				.getLicenseType();
		// Only the SUBSCRIPTION license makes getVisibleUnitMetadata cut unit lists.
		mIsSubscription = licenseType.equals(UserDataManager.LicenseType.SUBSCRIPTION);
		mUserProfilePicFile = new File(TrainerApplication.getConfig().getProfileFilePath());
		// Checked on every resume, so a picture saved in onActivityResult is picked up the next
		// time the screen resumes.
		mUserProfileExists = mUserProfilePicFile.exists();
		mUserProfilePictureSize = (int) (getResources().getDimension(
				R.dimen.user_profile_picture_size) / getResources().getDisplayMetrics().density);
	}

	/**
	 * Sets views visibility according if it's the user info or while it's
	 * editing details mode.
	 */
	public void setViewsVisibility() {
		// Exactly one of the two layouts is visible; its direct children are enabled and those of
		// the hidden one are disabled.
		setViewVisibility(mDetailsLayout, !mEditViewIsVisible);
		setViewVisibility(mEditDetailsLayout, mEditViewIsVisible);
		if (mEditViewIsVisible) {
			setLayoutComponentsActive(mEditDetailsLayout, true);
			setLayoutComponentsActive(mDetailsLayout, false);
		} else {
			setLayoutComponentsActive(mDetailsLayout, true);
			setLayoutComponentsActive(mEditDetailsLayout, false);
		}
	}

	/**
	 * Sets a layout children as clickable.
	 * 
	 * @param layout
	 *            the layout to change it's children.
	 * @param isActive
	 *            is clickable or not.
	 */
	private void setLayoutComponentsActive(final LinearLayout layout, boolean isActive) {
		// Only direct children change; views nested deeper inside a child keep their own enabled
		// state.
		for (int i = 0; i < layout.getChildCount(); i++) {
			final View child = layout.getChildAt(i);
			child.setEnabled(isActive);
		}
	}

	/**
	 * Set a view visibility
	 * 
	 * @param view
	 *            The view to do action
	 * @param isVisible
	 *            If it's visible or not.
	 */
	private void setViewVisibility(final View view, boolean isVisible) {
		if (isVisible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Create the profile pic.
	 */
	private void createProfilePic() {
		// Offers a chooser that lists apps able to pick any image type, with camera capture added
		// as an extra entry; the result arrives under SELECT_PICTURE.
		final String intentSelectPictureTitle = getResources().getString(R.string.add_photo);
		try {
			final Intent pickIntent = new Intent();
			pickIntent.setType("image/*");
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			final Intent chooserIntent = Intent.createChooser(pickIntent, intentSelectPictureTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
			startActivityForResult(chooserIntent, SELECT_PICTURE);
		} catch (ActivityNotFoundException anfe) {
			return;
		}
	}

	/**
	 * Crops the profile pic.
	 */
	private void performCrop() {
		TrainerApplication.getConfig().getStoragePath();
		try {
			// Asks a crop activity for a square 256×256 crop of the picked URI, returned inline as
			// a bitmap under "data" because of return-data.
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(mUserProfilePictureUri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", 256);
			cropIntent.putExtra("outputY", 256);
			cropIntent.putExtra("return-data", true);
			startActivityForResult(cropIntent, CROPPING_PICTURE);
		} catch (ActivityNotFoundException anfe) {
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Results other than RESULT_OK go to the superclass, and RESULT_OK results are handled
		// only here.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				// A gallery pick returns a URI, which goes through cropping; a camera capture
				// without a URI returns its bitmap in the "data" extra, which is used directly
				// without cropping.
				mUserProfilePictureUri = data.getData();
				if (mUserProfilePictureUri != null) {
					performCrop();
				} else {
					Bitmap bitmapToCrop = data.getExtras().getParcelable(DATA);
					saveUserProfilePicture(bitmapToCrop);
					setUserProfilePicture(GraphicsUtil.getCircleBitmap(bitmapToCrop));
				}
			} else if (requestCode == CROPPING_PICTURE) {
				// The cropped bitmap is saved uncropped-to-circle, so the file holds the square
				// image and the circle is applied each time it is shown.
				Bundle extras = data.getExtras();
				Bitmap bitmapToCrop = extras.getParcelable(DATA);
				saveUserProfilePicture(bitmapToCrop);
				Bitmap croppedImage = GraphicsUtil.getCircleBitmap(bitmapToCrop);
				setUserProfilePicture(croppedImage);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Writes the picture to the profile file read on resume.
	 */
	private void saveUserProfilePicture(Bitmap bitmap) {
		try {
			// Overwrites the profile file as PNG; onResume decodes this same file on the next
			// visit.
			FileOutputStream out = new FileOutputStream(new File(TrainerApplication.getConfig()
					.getProfileFilePath()));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// A write failure is only logged, and the picture is still shown for this session by
			// the caller.
			SpLog.e(getTag(), "Profile picture write error:", e);
		}
	}

	/**
	 * Sets the user profile picture.
	 */
	private void setUserProfilePicture(Bitmap croppedImage) {
		// Displays an already circular bitmap over a white background with the border padding
		// computed in initVariablesAndActions.
		mUserProfilePicture.setImageBitmap(croppedImage);
		mUserProfilePicture.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		mUserProfilePicture.setPadding(mPadding, mPadding, mPadding, mPadding);
		mUserProfilePicture.invalidate();
	}

	/**
	 * 
	 * Gets the user singed entities info and set the view with it.
	 * 
	 */
	private void setUserData() {
		// Computes all count-up targets before the animations read them; coverage must be computed
		// before the sentence and star queries because it builds their unit-id list.
		TotalSpeakingScoreInfo speakAverage = TrainerApplication.getSessionsScoresStorage()
				.getTotalSpeakingScore();
		// With no spoken sentences, the speaking target keeps its current value, which is 0 on
		// first showing.
		if (speakAverage.TotalNumOfSentences > 0) {
			mSpeakingPercent = ScoreAndProgressUtils.speakProgressPercent(speakAverage.TotalScore);
		}

		double quizProgress = TrainerApplication.getSessionsScoresStorage().getTotalQuizScore();
		if (quizProgress > 0) {
			// The stored quiz score is a fraction: 0.456 becomes 45.6 and rounds to 46. A score of
			// 0 leaves the previous target in place.
			mQuizPercent = Math.round((float) quizProgress * 100);
		}

		double percent = getCoverageForUser() * 100;
		// Rounded up, so any started coverage shows at least 1%: 0.123 gives 12.3, which becomes
		// 13.
		mCoveragePercent = (int) Math.ceil(percent);

		mNumberOfSpokenSentences = SpTrainerApplication.getUnitsDataStorage()
				.getNumberOfSpokenSentences(mUnitIdsAsStringArray);
		mNumberOfStarsEarned = SpTrainerApplication.getUnitsDataStorage().getNumberOfStarsEarned(
				mUnitIdsAsStringArray);
		String localeId = SpTrainerApplication.getConfig().getCurrentLocaleId();
		ImageView flag = (ImageView) findViewById(R.id.flag);
		if (!TextUtils.isEmpty(localeId)) {
			// Derives the flag drawable name from the locale id, so "pt-BR" looks up
			// "translation_dialog_flags_pt_br"; an empty id falls back to the English flag.
			String flagResName = "translation_dialog_flags_"
					+ localeId.replace('-', '_').toLowerCase();
			int flagResId = mVelbeTecUtils.getDrawableResId(flagResName);
			flag.setImageResource(flagResId);
		} else {
			flag.setImageResource(R.drawable.translation_dialog_flags_en);
		}
	}

	/**
	 * Each count-up has a target, a running counter and its own handler; the handlers are created
	 * with the activity, so their posts run on the main thread.
	 */
	private int mQuizPercent = 0;
	private int mQuizCounter = 0;
	private Handler mQuizHandler = new Handler();

	private int mSpeakingPercent = 0;
	private int mSpeakingCounter = 0;
	private Handler mSpeakingHandler = new Handler();

	private int mCoveragePercent = 0;
	private int mCoverageCounter = 0;
	private Handler mCoverageHandler = new Handler();

	private Integer mSentencesCounter = 0;
	private Handler mSentencesHandler = new Handler();

	private Integer mStarsCounter = 0;
	private Handler mStarsHandler = new Handler();

	/**
	 * Step size shrinks as the counter nears its target: more than 1000 remaining steps 1000,
	 * exactly 1000 steps 100, 101–999 steps 10, 11–100 steps 5, and 10 or fewer step 1. A target
	 * of 37 shows 5, 10 … 30, then 31 … 37.
	 */
	private int getJumpForCounter(final int total, final int counter) {
		int remaining = total - counter;
		int jump;
		if (remaining > 1000) {
			jump = 1000;
		} else if (remaining == 1000) {
			jump = 100;
		} else if (remaining > 100) {
			jump = 10;
		} else if (remaining <= 100 && remaining > 10) {
			jump = 5;
		} else {
			jump = 1;
		}
		return jump;
	}

	/**
	 * One frame of the speaking count-up; the counter grows before it is shown, so the first frame
	 * already shows one step above zero.
	 */
	Runnable mSpeakingAnimation = new Runnable() {
		@Override
		public void run() {
			mSpeakingCounter += getJumpForCounter(mSpeakingPercent, mSpeakingCounter);

			// While the counter is within the target it sets the pie level and text and schedules
			// the next frame 40 ms later.
			if (mSpeakingCounter <= mSpeakingPercent) {
				mSpeakingPieGraphImage.getDrawable().setLevel(mSpeakingCounter);
				mSpeakingPercentage.setText(String.valueOf(mSpeakingCounter) + '%');
				mSpeakingHandler.postDelayed(mSpeakingAnimation, mFrameInterval);
			} else {
				mSpeakingPieGraphImage.getDrawable().setLevel(mSpeakingPercent);
				mSpeakingPercentage.setText(String.valueOf(mSpeakingPercent) + '%');
				stopAnimation(AnimationType.SPEAKING);
			}
		}
	};

	Runnable mQuizAnimation = new Runnable() {
		@Override
		public void run() {
			mQuizCounter += getJumpForCounter(mQuizPercent, mQuizCounter);

			if (mQuizCounter <= mQuizPercent) {
				mQuizPieGraphImage.getDrawable().setLevel(mQuizCounter);
				mQuizPercentage.setText(String.valueOf(mQuizCounter) + '%');
				mQuizHandler.postDelayed(mQuizAnimation, mFrameInterval);
			} else {
				mQuizPieGraphImage.getDrawable().setLevel(mQuizPercent);
				mQuizPercentage.setText(String.valueOf(mQuizPercent) + '%');
				stopAnimation(AnimationType.QUIZ);
			}
		}
	};

	Runnable mCoverageAnimation = new Runnable() {
		@Override
		public void run() {
			mCoverageCounter += getJumpForCounter(mCoveragePercent, mCoverageCounter);

			if (mCoverageCounter <= mCoveragePercent) {
				mCoveragePieGrapImage.getDrawable().setLevel(mCoverageCounter);
				mCoveragePercentage.setText(String.valueOf(mCoverageCounter) + '%');
				mCoverageHandler.postDelayed(mCoverageAnimation, mFrameInterval);
			} else {
				mCoveragePieGrapImage.getDrawable().setLevel(mCoveragePercent);
				mCoveragePercentage.setText(String.valueOf(mCoveragePercent) + '%');
				stopAnimation(AnimationType.COVERAGE);
			}
		}
	};

	/**
	 * Same count-up scheme for the spoken-sentence count, without a pie graph.
	 */
	Runnable mSentencesAnimation = new Runnable() {
		@Override
		public void run() {
			mSentencesCounter += getJumpForCounter(mNumberOfSpokenSentences, mSentencesCounter);

			if (mSentencesCounter <= mNumberOfSpokenSentences) {
				mSentencesSpoken.setText(mSentencesCounter.toString());
				mSentencesHandler.postDelayed(mSentencesAnimation, mFrameInterval);
			} else {
				mSentencesSpoken.setText(mNumberOfSpokenSentences.toString());
				stopAnimation(AnimationType.SENTENCES_SPOKEN);
			}
		}
	};

	/**
	 * Same count-up scheme for the star count.
	 */
	Runnable mStarsAnimation = new Runnable() {
		@Override
		public void run() {
			mStarsCounter += getJumpForCounter(mNumberOfStarsEarned, mStarsCounter);

			if (mStarsCounter <= mNumberOfStarsEarned) {
				mStarsEarned.setText(mStarsCounter.toString());
				mStarsHandler.postDelayed(mStarsAnimation, mFrameInterval);
			} else {
				mStarsEarned.setText(mNumberOfStarsEarned.toString());
				stopAnimation(AnimationType.STARS_EARNED);
			}
		}
	};

	/**
	 * 
	 * OnClickListener implementation for editing user's profile picture.
	 */
	View.OnClickListener userProfileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createProfilePic();
		}
	};

	/**
	 * 
	 * OnClickListener implementation for signing in.
	 */
	View.OnClickListener signInClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((SpTrainerApplication) getApplication()).signIn(true, true);
		}
	};

	/**
	 * 
	 * OnClickListener implementation for editing user details.
	 */
	View.OnClickListener editOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Prefills the name field with the stored alias and switches to the edit form; the
			// password field is left as it is.
			mEditViewIsVisible = true;
			mUserEditName.setText(SpTrainerApplication.getConfig().getUserAlias());
			setViewsVisibility();
		}
	};

	/**
	 * 
	 * OnClickListener implementation for shop.
	 */
	View.OnClickListener shopClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onShopClicked();
		}
	};

	/**
	 * 
	 * OnClickListener implementation for saving user details changes.
	 */
	View.OnClickListener saveChangesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The trimmed password must have at least 8 characters, or its field shakes. An empty
			// name keeps the current alias, and a non-empty name must look like an email address,
			// or the name field shakes and nothing is sent.
			final Animation shakeOnXAxis = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.shake_horizontal);

			final String newPassword = mUserEditPassword.getText().toString().trim();
			String newUserAlias = mUserEditName.getText().toString().trim();
			if (TextUtils.isEmpty(newPassword) || newPassword.length() < 8) {
				mUserEditPassword.startAnimation(shakeOnXAxis);
			} else {
				if (TextUtils.isEmpty(newUserAlias)) {
					newUserAlias = SpTrainerApplication.getConfig().getUserAlias();
				} else if (!Patterns.EMAIL_ADDRESS.matcher(newUserAlias).matches()) {
					mUserEditName.startAnimation(shakeOnXAxis);
					return;
				}
				changeUserPassword(newPassword, newUserAlias);
			}
		}
	};

	/**
	 * 
	 * OnClickListener implementation for canceling user details editing.
	 */
	View.OnClickListener cancelChangesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mEditViewIsVisible = false;
			setViewsVisibility();
		}
	};

	/**
	 * 
	 * Method which handles the LMS connection to sets new user details.
	 * 
	 * @param newPassword
	 *            the new password selected by the user.
	 * @param newEmail
	 *            the new email selected by the user.
	 */
	@SuppressWarnings("deprecation")
	private void changeUserPassword(final String newPassword, final String newEmail) {
		// Sends the new email and password to the LMS off the main thread. The background step
		// returns the LMS result code, or null after any caught exception, and the error text for
		// the popup is prepared on the background thread.
		new AsyncTask<Void, Void, Integer>() {
			ProgressDialog dialog;
			String errorMsg;
			String errorTitle = getString(R.string.sign_in_failed_title);

			@SuppressWarnings("deprecation")
			@Override
			protected void onPreExecute() {
				// Marks the account as email so setUserName trims the returned alias at '@'.
				mIsEmailAccount = true;
				dialog = PopupsCreator.createSpinnerDialog(SpUserProfileUiActivity.this,
						getText(R.string.please_wait),
						getText(R.string.wait_while_register_message));
				dialog.show();
			}

			@Override
			protected Integer doInBackground(Void... voids) {
				try {
					LmsConnector lms = TrainerApplication.getLmsConnector();
					final Credentials.CredentialsResponse res = lms.changeCredentials(newEmail,
							newPassword, false);
					// The alias is saved only on SUCCESS; any other returned code leaves it
					// unchanged with no popup.
					if (res.ResultCode == LmsErrorCodes.SUCCESS) {
						SpTrainerApplication.getConfig().setUserAlias(res.Username);
					}
					return res.ResultCode;
				} catch (FailedLmsServiceCallException e) {

					// Two known LMS errors get their own messages, and the existing-user case also
					// changes the title; other codes show the exception's own message.
					switch (e.getLmsErrorCode()) {
					case LmsErrorCodes.ERROR_Existing_user_name:
						errorMsg = getString(R.string.email_sign_in_fail);
						errorTitle = getString(R.string.email_sign_in_fail_title);
						break;
					case LmsErrorCodes.ERROR_User_has_too_many_devices:
						errorMsg = getString(R.string.sign_in_failed_too_many_devices_body);
						break;
					default:
						errorMsg = e.getLocalizedMessage();
					}
					SpLog.e(getTag(), "Failed LMS service call:", e);
				} catch (IOException e) {
					SpLog.e(getTag(), "Connection error:", e);
					errorMsg = getString(R.string.error_unable_to_connect);
				} catch (SAXException e) {
					SpLog.e(getTag(), "Response parse error:", e);
					errorMsg = getString(R.string.error_can_not_understand_server_response);
				}
				return null;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Integer result) {
				dialog.dismiss();
				// Null means an exception was caught, so the popup shows the prepared title and
				// message and the edit form stays open.
				if (result == null) {
					// write an error in a popup.
					PopupsCreator.showPopup(SpUserProfileUiActivity.this, errorTitle, errorMsg,
							PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON);
				} else {
					// Views may only be updated on the UI thread.
					if (result == LmsErrorCodes.SUCCESS) {
						setUserName();
					}
					// Any returned code, successful or not, closes the edit form.
					mEditViewIsVisible = false;
					setViewsVisibility();
				}
			}
		}.execute();
	}

	/**
	 * Handle click on purchase/shop action.
	 */
	private void onShopClicked() {

		// The billing provider is chosen by the branding's billing id; a dummy provider only shows
		// a buy message, and a real one logs an analytics action and starts the "shop" flow.
		final BillingServiceProvider bill = BillingServiceProvider.get(SpTrainerApplication
				.getBranding().getBillingServiceId(getApplicationContext()));

		if (bill.isDummy()) {
			bill.showBuyMessage(SpUserProfileUiActivity.this);
		} else {
			SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(
					Action.PurchaseActionClickSmallShop, null, null);
			FlowEngine.getEngine().startFlow("shop", this);
		}
	}

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_SpUserProfileUiActivity;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.user_profile_layout;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getAnalyticsPageName() {
		return "User Profile";
	}

	/**
	 * run() is called rather than start(), so the runnable executes synchronously on the calling
	 * thread and no separate thread is started. Later frames come from handler posts. These fields
	 * are cleared by stopAnimation, so each call after a stop counts up again from zero.
	 */
	private void startAnimation(AnimationType type) {
		// A non-null thread field means that count-up is already running, so a repeated call is
		// ignored until stopAnimation clears the field.
		switch (type) {
		case SPEAKING:
			if (mSpeakingAnimationThread == null) {
				mSpeakingCounter = 0;
				mSpeakingAnimationThread = new Thread(mSpeakingAnimation);
				mSpeakingAnimationThread.run();
			}
			break;
		case QUIZ:
			if (mQuizAnimationThread == null) {
				mQuizCounter = 0;
				mQuizAnimationThread = new Thread(mQuizAnimation);
				mQuizAnimationThread.run();
			}
			break;
		case COVERAGE:
			if (mCoverageAnimationThread == null) {
				mCoverageCounter = 0;
				mCoverageAnimationThread = new Thread(mCoverageAnimation);
				mCoverageAnimationThread.run();
			}
			break;
		case SENTENCES_SPOKEN:
			if (mSentencesAnimationThread == null) {
				mSentencesCounter = 0;
				mSentencesAnimationThread = new Thread(mSentencesAnimation);
				mSentencesAnimationThread.run();
			}
			break;
		case STARS_EARNED:
			if (mStarsAnimationThread == null) {
				mStarsCounter = 0;
				mStarsAnimationThread = new Thread(mStarsAnimation);
				mStarsAnimationThread.run();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Marker objects for running count-ups; startAnimation sets them and stopAnimation clears
	 * them.
	 */
	private Thread mSpeakingAnimationThread;
	private Thread mQuizAnimationThread;
	private Thread mCoverageAnimationThread;
	private Thread mSentencesAnimationThread;
	private Thread mStarsAnimationThread;

	/**
	 * Cancels one count-up by removing its pending handler posts and clearing its marker. Both
	 * onPause and a count-up that reaches its target call it.
	 */
	private void stopAnimation(AnimationType type) {
		switch (type) {
		case SPEAKING:
			if (mSpeakingAnimationThread != null) {
				try {
					// The Thread was only run, never started, so join returns at once; the
					// removeCallbacks below is what stops further frames.
					mSpeakingAnimationThread.join();
					mSpeakingAnimationThread.interrupt();
				} catch (InterruptedException e) {
					// Ignore exception, we're stopping thread
				} catch (Exception e) {
					SpLog.d(TAG, "Thread %s failed to stop", type.toString());
				}
			}
			mSpeakingHandler.removeCallbacks(mSpeakingAnimation);
			mSpeakingAnimationThread = null;
			break;
		case QUIZ:
			if (mQuizAnimationThread != null) {
				try {
					mQuizAnimationThread.join();
					mQuizAnimationThread.interrupt();
				} catch (InterruptedException e) {
					// Ignore exception, we're stopping thread
				} catch (Exception e) {
					SpLog.d(TAG, "Thread %s failed to stop", type.toString());
				}
			}
			mQuizHandler.removeCallbacks(mQuizAnimation);
			mQuizAnimationThread = null;
			break;
		case COVERAGE:
			if (mCoverageAnimationThread != null) {
				try {
					mCoverageAnimationThread.join();
					mCoverageAnimationThread.interrupt();
				} catch (InterruptedException e) {
					// Ignore exception, we're stopping thread
				} catch (Exception e) {
					SpLog.d(TAG, "Thread %s failed to stop", type.toString());
				}
			}
			mCoverageHandler.removeCallbacks(mCoverageAnimation);
			mCoverageAnimationThread = null;
			break;
		case SENTENCES_SPOKEN:
			if (mSentencesAnimationThread != null) {
				try {
					mSentencesAnimationThread.join();
					mSentencesAnimationThread.interrupt();
				} catch (InterruptedException e) {
					// Ignore exception, we're stopping thread
				} catch (Exception e) {
					SpLog.d(TAG, "Thread %s failed to stop", type.toString());
				}
			}
			mSentencesHandler.removeCallbacks(mSentencesAnimation);
			mSentencesAnimationThread = null;
			break;
		case STARS_EARNED:
			if (mStarsAnimationThread != null) {
				try {
					mStarsAnimationThread.join();
					mStarsAnimationThread.interrupt();
				} catch (InterruptedException e) {
					// Ignore exception, we're stopping thread
				} catch (Exception e) {
					SpLog.d(TAG, "Thread %s failed to stop", type.toString());
				}
			}
			mStarsHandler.removeCallbacks(mStarsAnimation);
			mStarsAnimationThread = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Declaration order is the order in which onResume starts the count-ups and onPause stops
	 * them.
	 */
	private enum AnimationType {
		SPEAKING, QUIZ, COVERAGE, SENTENCES_SPOKEN, STARS_EARNED,
	}
}
