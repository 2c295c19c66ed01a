/*
 * Shows a purchase screen for the purchase plan that covers one category, and starts the purchase
 * when the buy button is pressed. onCreate looks up the views and reads the license type and the
 * extended-info flag. onStart reads the category id extra and finishes when it is missing.
 * Otherwise it loads the plan and fills the title, colour, description, difficulty scale and price
 * from it, then wires the button. The click disables the button, may ask for confirmation in a
 * popup, then passes the plan and a PurchaseHandler to the branding's doPurchase and sends an
 * analytics event.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.utilities.CategoryUtilities;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;
import com.velbetec.speechtrainer.sp.ui.utilities.PurchaseHandler;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class SpCategoryBuyActivity extends SpUiActivityBase {

	public static final int RESULT_CODE = getActivity_Go_ResultCode();
	public static final String TAG = "SpModelSpeakerVideoUiActivity";
	private Button mBuyButton;
	private ImageView mCategoryDifficultyArrow;
	private TextView mCategoryTitle;
	private TextView mCategroyDescription;
	private ViewGroup mCategoryScaleBackgroung;
	/**
	 * Intent extra holding the long category id; onStart finishes the activity when it is absent
	 * and reads as -1.
	 */
	public static final String CATEGORY_ID_TO_BUY = "com.velbetec.speechtrainer.sp.CATEGORY_ID_TO_BUY";
	public static final String CATEGORY_TYPE = "com.velbetec.speechtrainer.sp.CATEGORY_TYPE";
	/**
	 * Boolean intent extra that onCreate honours only when the license is not a subscription.
	 */
	public static final String CATEGORY_EXTENDED_INFO = "com.velbetec.speechtrainer.sp.CATEGORY_EXTENDED_INFO";
	private View mBottomLine;
	private ImageView mCategoryImage;
	private Category mCategory;
	private String mContentId;
	private TextView mCategoryAdditionalInfo;
	private boolean mIsSubscription;
	private boolean mShowExtendedInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zoom-in on entry; finish plays the matching zoom-out.
		overridePendingTransition(R.anim.zoom_in, 0);
		mBuyButton = (Button) findViewById(R.id.buy_button);
		mCategoryTitle = (TextView) findViewById(R.id.category_title);
		mCategoryAdditionalInfo = (TextView) findViewById(R.id.category_additional_info);

		mCategroyDescription = (TextView) findViewById(R.id.category_description);
		mCategoryScaleBackgroung = (ViewGroup) findViewById(R.id.category_difficulty_scale);
		mCategoryDifficultyArrow = (ImageView) findViewById(R.id.category_difficulty_gauge_arrow);
		mBottomLine = findViewById(R.id.bottom_line);
		mCategoryImage = (ImageView) findViewById(R.id.category_image);

		mIsSubscription = SpTrainerApplication.getUserData().getLicenseType()
				.equals(UserDataManager.LicenseType.SUBSCRIPTION);
		mShowExtendedInfo = !mIsSubscription
				&& getIntent().getBooleanExtra(CATEGORY_EXTENDED_INFO, false);
		
	}

	/**
	 * Set in onStart from the category's relevant plan; getPlanDescription reads it, so it holds a
	 * value only after onStart has found a category.
	 */
	protected PurchasePlan mPurchasePlan;

	@Override
	protected void onStart() {
		super.onStart();
		long categoryId = getIntent().getLongExtra(CATEGORY_ID_TO_BUY, -1);
		mContentId = String.valueOf(categoryId);
		if (categoryId != -1) {
			mCategory = UnitsProvider.getInstance().getCategory(categoryId);
			CategoryUtilities categoryUtils = new CategoryUtilities();
			mPurchasePlan = categoryUtils.getRelevantPurchasePlan(mCategory, getApplicationContext());
			// Covers every category in the plan, not just the one requested, so the counts and
			// difficulty range describe the whole plan.
			List<Category> categories = UnitsProvider.getInstance().getCategories(mPurchasePlan.CategoriesIds);

			Picasso.with(this).load(mPurchasePlan.ImageURL).placeholder(R.drawable.shop_ic_openbook)
					.into(mCategoryImage);

			// Initialize theme-related variables
			int hexColor = Color.WHITE;
			// BgColor is stored without "#", so "FF8800" becomes "#FF8800". An empty value leaves
			// white, and text that Color.parseColor cannot read makes it throw
			// IllegalArgumentException.
			if(!TextUtils.isEmpty(mPurchasePlan.BgColor)) {
				hexColor = Color.parseColor("#" + mPurchasePlan.BgColor);
			}
			
			// Starting from opposite ends of the 1..6 range lets the loop narrow them. With no
			// categories, min stays 6 and max stays 1, and the scale loop below adds no icons.
			int minDifficulty = 6;
			int maxDifficulty = 1;
			int numberOfDialogs = 0;
			// Each category adds its unit metadata count, so categories with 3 and 5 units give 8.
			for (Category category : categories) {
				numberOfDialogs += category.getUnitsMetadata().size();
				if (category.getStartLevel() < minDifficulty)
					minDifficulty = category.getStartLevel();
				if (category.getEndLevel() > maxDifficulty)
					maxDifficulty = category.getEndLevel();
			}

			// The arithmetic equals min + max, so levels 2 to 5 give 7, which becomes the arrow
			// drawable's level.
			int planAverageDifficulty = (minDifficulty + maxDifficulty) * 2 / 2;

			String minDifficultyString = getDifficultyText(minDifficulty);
			String maxDifficultyString = getDifficultyText(maxDifficulty);
			String descSubHeader;
			// When both ends give the same text (same level, or both outside 1..6 and so empty),
			// only one is shown: "A to B\n" against "A\n".
			if (!maxDifficultyString.equals(minDifficultyString))
				descSubHeader = String.format("%s %s %s\n", minDifficultyString, getString(R.string.to),
						maxDifficultyString);
			else
				descSubHeader = String.format("%s\n", getDifficultyText(minDifficulty));

			String title = getString(R.string.get) + ": " + mPurchasePlan.PlanName;

			if (mShowExtendedInfo) {
				// Each count is the plan's unit count times a fixed factor, so 8 units give 128,
				// 240 and 160.
				int numOfDialogs = 16 * numberOfDialogs; 
				int numOfSentences = 30 * numberOfDialogs; 
				int numOfNewWords = 20 * numberOfDialogs;
				String additionalText = String.format("%s\n%s\n%s", 
						getString(R.string.category_buy_additional_dialogs, numOfDialogs), 
						getString(R.string.category_buy_additional_sentences, numOfSentences), 
						getString(R.string.category_buy_additional_words, numOfNewWords)); 
				
				mCategroyDescription.setText(descSubHeader + additionalText);
				// Four lines fit the difficulty header plus the three extra lines; the plain plan
				// description gets three.
				mCategroyDescription.setLines(4);
			} else {
				mCategroyDescription.setText(getPlanDescription());
				mCategroyDescription.setLines(3);
			}
			// Subscribers never see the teaser. Other users get the unit count line and see the
			// teaser only when the show_category_buy_teaser resource is true.
			if(!mIsSubscription) {
				mCategoryAdditionalInfo.setText(getString(R.string.category_buy_additional_levels, numberOfDialogs));
				if (!getResources().getBoolean(R.bool.show_category_buy_teaser))
					findViewById(R.id.category_buy_teaser).setVisibility(View.GONE);
			}
			else
				findViewById(R.id.category_buy_teaser).setVisibility(View.GONE);
			mCategoryTitle.setText(title);
			mCategoryTitle.setTextColor(hexColor);
			mBottomLine.setBackgroundColor(hexColor);
			mCategoryDifficultyArrow.getDrawable().setLevel(planAverageDifficulty);

			// onStart runs each time the activity becomes visible, so clearing first keeps icons
			// from piling up.
			mCategoryScaleBackgroung.removeAllViews();
			// One icon per level, both ends included: levels 2..5 add four icons with levels 2, 3,
			// 4 and 5.
			for (int i = minDifficulty; i <= maxDifficulty; ++i) {
				ImageView icon = (ImageView) View.inflate(this, R.layout.catalog_category_difficulty_level, null);
				mCategoryScaleBackgroung.addView(icon);
				icon.getDrawable().setLevel(i);
			}

			BigDecimal planPrice = mPurchasePlan.PlanPrice;
			// longValue drops the fraction, so a price of 9.99 is reported as 9.
			SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(Action.PurchaseActionSelectContent, mContentId,
					planPrice.longValue());
			String priceText;
			// Prices above 100 are rounded to whole numbers, so 149.5 shows "150". Lower prices
			// show the double text, so 4.99 shows "4.99" and 5 shows "5.0".
			if (planPrice.doubleValue() > 100)
				priceText = String.valueOf(Math.round(planPrice.doubleValue()));
			else
				priceText = String.valueOf(planPrice.doubleValue());

			mBuyButton.setText(priceText + "\n" + mPurchasePlan.PlanPriceCurrency);

			// Final copy captured by the click listener; each onStart sets a new listener with its
			// own copy.
			final PurchasePlan relevantPurchasePlan = mPurchasePlan;
			mBuyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Stays disabled until the popup closes or doPurchase returns, so a second tap
					// cannot start a second purchase meanwhile.
					v.setEnabled(false);
					boolean showMessage = SpTrainerApplication.getBranding().showPurchaseConfirmationMessage(
							getApplicationContext());

					if (showMessage) {
						String title = getString(R.string.buy_confirmation_title);
						String text = getString(R.string.buy_confirmation_text, relevantPurchasePlan.PlanName);
						PopupsCreator.showPopup(SpCategoryBuyActivity.this, title, text, Dialog.BUTTON_NEGATIVE,
								new PopupsCreator.OnPopupClosedListener() {
									@Override
									public void onPopupClosed(int buttonPressed) {
										// Only button value 1 goes ahead; any other value just
										// re-enables the button.
										if (buttonPressed == 1) {
											TrainerApplication.getBranding().doPurchase(relevantPurchasePlan,
													SpCategoryBuyActivity.this,
													generateBuyListener(relevantPurchasePlan));
											SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(Action.PurchaseActionSelectContent,
													relevantPurchasePlan.PlanName, relevantPurchasePlan.PlanPrice.longValue());
										}
										v.setEnabled(true);
									}
								});
					} else {
						TrainerApplication.getBranding().doPurchase(relevantPurchasePlan, SpCategoryBuyActivity.this,
								generateBuyListener(relevantPurchasePlan));
						SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(Action.PurchaseActionSelectContent,
								relevantPurchasePlan.PlanName, relevantPurchasePlan.PlanPrice.longValue());
						v.setEnabled(true);
					}
				}
			});
		} else
			finish();
	}

	/**
	 * Builds a new PurchaseHandler for each purchase; subclasses can override it to supply a
	 * different listener.
	 */
	protected BuyResultListener generateBuyListener(PurchasePlan productToBuy) {
		return new PurchaseHandler(this, productToBuy, true);
	}

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.category_buy_layout;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	public void finish() {
		// The zoom-out is set after super.finish so it replaces the default exit animation.
		super.finish();
		overridePendingTransition(R.anim.zoom_out, 0);
	}

	@Override
	protected String getAnalyticsPageName() {
		// Reads mCategory, which is null until onStart has found a category. Locale.US keeps the
		// page name the same on every device.
		return String.format(Locale.US, "%s Buy Item", mCategory.getDisplayName());
	}

	/**
	 * Maps levels 1..6 to their strings; any other value gives an empty string.
	 */
	private String getDifficultyText(int difficulty) {
		String difficultyAsText = "";
		switch (difficulty) {
		case 1:
			difficultyAsText = getString(R.string.difficulty_1);
			break;
		case 2:
			difficultyAsText = getString(R.string.difficulty_2);
			break;
		case 3:
			difficultyAsText = getString(R.string.difficulty_3);
			break;
		case 4:
			difficultyAsText = getString(R.string.difficulty_4);
			break;
		case 5:
			difficultyAsText = getString(R.string.difficulty_5);
			break;
		case 6:
			difficultyAsText = getString(R.string.difficulty_6);
			break;
		default:
			break;
		}
		return difficultyAsText;
	}
	
	/**
	 * Used when extended info is off; subclasses can override it to show other text.
	 */
	protected String getPlanDescription() {
		return mPurchasePlan.PlanDescription;
	}

}
