/*
 * Lists the purchase plans from the branding configuration and starts a purchase when a plan is
 * tapped. On each start the plans are fetched, sorted by orderPlans and wrapped in
 * ProductListAdapter; a failure while loading closes the screen. The adapter checks per row,
 * against the user's licensed categories, whether a plan is still buyable. That one check decides
 * both how the row is drawn (price or purchased mark) and whether a tap proceeds. Purchases go
 * through the branding's doPurchase with a listener from generateBuyListener, optionally after a
 * confirmation popup.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.playstore.pojos.SkuDetails;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;
import com.velbetec.speechtrainer.sp.ui.utilities.PurchaseHandler;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class SpShopUiActivity extends SpUiActivityBase {

	private static final String TAG = "SP_SHOP";

	public static final int RESULT_CODE_GO_SpShopUiActivity = getActivity_Go_ResultCode();


	protected ListView mProductsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProductsListView = (ListView) findViewById(R.id.products_list);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Plans are reloaded and the adapter is rebuilt on every start, so rows are redrawn
		// against current licenses. Any exception is logged and ends the activity.
		try {
			PurchasePlan[] plans = TrainerApplication.getBranding().getPurchasePlans(getApplicationContext());
			orderPlans(plans);       
			mProductsListView.setAdapter(getPlansAdapter(plans));
		} catch (Exception e) {
			SpLog.exception(TAG, e);
			finish();
		}
	}

	protected void orderPlans(PurchasePlan[] plans) {
		final List<Category> categories = UnitsProvider.getInstance().getCategories();
		// Plans with fewer categories come first, so single-category plans precede bundles. Two
		// single-category plans follow their categories' order in the provider's list. Bundles of
		// equal size are ordered by price, highest first. For example, plans with 3, 1 and 2
		// categories sort as 1, 2, 3.
		Arrays.sort(plans, new Comparator<PurchasePlan>() {			
			@Override
			public int compare(PurchasePlan lhs, PurchasePlan rhs) {
				int oneOrMany= lhs.CategoriesIds.length - rhs.CategoriesIds.length;
				if (oneOrMany == 0) {					
					if (lhs.CategoriesIds.length  ==1) {
						long cid1 = lhs.CategoriesIds[0];
						long cid2 = rhs.CategoriesIds[0];
						Category c1 = UnitsProvider.getInstance().getCategory(cid1);
						Category c2 = UnitsProvider.getInstance().getCategory(cid2);
						oneOrMany = categories.indexOf(c1) - categories.indexOf(c2);						
					}
					else {
						oneOrMany = rhs.PlanPrice.compareTo(lhs.PlanPrice);
					}
				}
				return oneOrMany;
			}
		});
	}


	/**
	 * The license type is read once here and stays fixed for the adapter. It only decides whether
	 * the level count is shown.
	 */
	protected ArrayAdapter<PurchasePlan> getPlansAdapter(PurchasePlan[] plans) {
		boolean isSubscription = SpTrainerApplication.getUserData().getLicenseType().equals(UserDataManager.LicenseType.SUBSCRIPTION);
		return new ProductListAdapter(this, R.layout.catalog_category_item_layout, plans ,isSubscription);
	}

	

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_SpShopUiActivity;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.shop_layout;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	public void onBackClicked(View v) {
		SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(Action.PurchaseActionClickBackFromShop, "", null); 
		super.onBackClicked(v);
	}
	
	@Override
	protected String getAnalyticsPageName() {
		return "Shop";
	}
	
	/**
	 * Each purchase gets a new PurchaseHandler for the chosen plan. A subclass can override this
	 * to handle the result differently.
	 */
	protected BuyResultListener generateBuyListener(PurchasePlan product) {
		return new PurchaseHandler(this, product);
	}

	public class ProductListAdapter extends ArrayAdapter<PurchasePlan> {
		private boolean isSubscription;
		protected Activity ctx;
		protected boolean mShowPriceStringFromExternalShop;

		public ProductListAdapter(Activity context, int resource, PurchasePlan[] plans, boolean isSubscription) {
			super(context, resource, plans);        		
			this.isSubscription = isSubscription ;
			this.ctx = context;
			// Store price strings are used only when the branding provides product details. This
			// is decided once, when the adapter is built.
			mShowPriceStringFromExternalShop = TrainerApplication.getBranding().getProductsDetails() != null;
		}

		@Override
		public View getView(final int position,  View convertView, ViewGroup parent) {
			View view;
			// Row views are recycled, so setAppearence must reset every part it draws. The row id
			// is set to the plan id cast to int.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.shop_product_item_layout, null);
			} else {
				view = convertView;
			}
			view.setId((int) getItem(position).PlanId);

			setAppearence(position, view);

			return view;
		}

		@Override
		public boolean isEnabled(final int position) {	
			// Enabled means the licensed-category set does not contain all of the plan's category
			// ids. The same test drives both the row's look and the tap handler.
			PurchasePlan product = getItem(position);		
			Set<Long> licensedCategories = SpTrainerApplication.getLmsConnector().getUserData().getLicensedCategories();		
			final boolean isPurchased = !licensedCategories.containsAll(Arrays.asList(product.CategoriesIds));
			return isPurchased;			
		} 

		protected String getPlanDescription(PurchasePlan plan) {
			return plan.PlanDescription;
		}

		protected void setAppearence(final int position, View view) {
			final PurchasePlan product = getItem(position);

			ImageView productImage = (ImageView) view.findViewById(R.id.category_image);

			ImageView productDifficultyGauge = (ImageView) view.findViewById(R.id.category_difficulty_gauge_arrow);
			ViewGroup imageHolder = (ViewGroup) view.findViewById(R.id.category_difficulty_scale);

			TextView productName = (TextView) view.findViewById(R.id.category_name);
			TextView productDescription = (TextView) view.findViewById(R.id.category_description);
			TextView productAdditionalInfo = (TextView)view.findViewById(R.id.category_additional_info);
			TextView productPrice = (TextView) view.findViewById(R.id.buy_button);
			
			View bottomLine = view.findViewById(R.id.bottom_line);
			View background = view.findViewById(R.id.tile_background);
			view.findViewById(R.id.category_coverage_background).setVisibility(View.INVISIBLE);
			
			View.OnClickListener buyOnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					
					// The tapped view is disabled at once so repeated taps cannot start a second
					// purchase. It is enabled again when the popup closes with any button, or
					// right after doPurchase is called.
					v.setEnabled(false);
					boolean showConfirmation = SpTrainerApplication.getBranding().showPurchaseConfirmationMessage(getApplicationContext());
					// The license check is repeated at tap time, since licenses may have changed
					// after the row was drawn.
					if (isEnabled(position)) {
						if (showConfirmation) {
							String confirmationTitle = getString(R.string.buy_confirmation_title);
							String confirmationText = getString(R.string.buy_confirmation_text, product.PlanName);
							PopupsCreator.showPopup(SpShopUiActivity.this, confirmationTitle, confirmationText, -2, new PopupsCreator.OnPopupClosedListener() {
								@Override
								public void onPopupClosed(int buttonId) {
									// Only button id 1 starts the purchase. The analytics event
									// sends the plan name and the price cut to a whole number by
									// longValue.
									if (buttonId == 1) {
										TrainerApplication.getBranding().doPurchase(product, SpShopUiActivity.this, generateBuyListener(product));
										SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(Action.PurchaseActionSelectContent, product.PlanName, product.PlanPrice.longValue());
									}
									v.setEnabled(true);
								}
							});
						} else {
							TrainerApplication.getBranding().doPurchase(product, SpShopUiActivity.this, generateBuyListener(product));
							SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(Action.PurchaseActionSelectContent, product.PlanName, product.PlanPrice.longValue());
							v.setEnabled(true);
						}
					}
				}
			};
			view.setOnClickListener(buyOnClickListener);
			productPrice.setOnClickListener(buyOnClickListener);
			
			List<Category> categories = UnitsProvider.getInstance().getCategories(product.CategoriesIds);
			// min starts at 6 and max at 1 so the first category replaces both. Categories
			// spanning 2–4 and 3–5 give the range 2–5. With no categories, the scale loop below
			// adds no images.
			int minDifficulty = 6;
			int maxDifficulty = 1;
			int color;
			// The accent colour comes from the category only when the plan has exactly one
			// category with a hex colour, stored without '#'. Bundles and uncoloured categories
			// use white.
			if (categories.size() != 1 || TextUtils.isEmpty(categories.get(0).getHexCategoryColor()) ) {
				color = Color.WHITE;				
			}
			else {
				color = Color.parseColor("#" + categories.get(0).getHexCategoryColor());
			}

			// calculate number of levels and difficulty range in category(ies)
			int numberOfLevels = 0;
			// The level count is the total number of units across all of the plan's categories. It
			// is shown only to non-subscription users.
			for (Category c : categories) {
				numberOfLevels += UnitsProvider.getInstance().getAllUnitMetadata(c).size();
				if (c.getStartLevel() < minDifficulty) {
					minDifficulty = c.getStartLevel();
				}
				if (c.getEndLevel() > maxDifficulty) {
					maxDifficulty = c.getEndLevel();
				}
			}		

			bottomLine.setBackgroundColor(color);
			
			// The plan's own hex background, also stored without '#', overrides the default tile
			// colour.
			if (!TextUtils.isEmpty(product.BgColor)) {
				background.setBackgroundColor(Color.parseColor("#" + product.BgColor));
			} else {
				background.setBackgroundColor(getResources().getColor(R.color.general_tile));
			}
			productName.setTextColor(color);			
			productName.setText(product.PlanName);

			Picasso.with(ctx).
			load(product.ImageURL).
			placeholder(R.drawable.shop_ic_openbook).	
			into(productImage);

			productDescription.setText(getPlanDescription(product));

			productPrice.setBackgroundResource(R.drawable.shop_ic_circle_blue);

			// The *2/2 cancels out, so the gauge level is min plus max: the range 2–5 gives 7.
			int avgDifficultyDoubleResolution = (minDifficulty + maxDifficulty) * 2 / 2;	
			productDifficultyGauge.getDrawable().setLevel(avgDifficultyDoubleResolution);
			// Old images are removed first, because a recycled row would otherwise keep the
			// previous plan's scale. Then one image is added per level (four for 2–5), each
			// drawable set to its level.
			imageHolder.removeAllViews();
			for (int level = minDifficulty; level <= maxDifficulty; level++) {
				ImageView levelImg = (ImageView)View.inflate(SpShopUiActivity.this, R.layout.catalog_category_difficulty_level, null);				
				imageHolder.addView(levelImg);
				levelImg.getDrawable().setLevel(level);
			}
			if (isEnabled(position)) {
				//enabled - product was not purchased
				productPrice.setVisibility(View.VISIBLE);

				String productPriceText;
				if (mShowPriceStringFromExternalShop) {
					// The store price is the SkuDetails price stored under the plan's
					// BillerPlanId.
					productPriceText = ((SkuDetails) TrainerApplication.getBranding().getProductsDetails().get(product.BillerPlanId)).getPrice();        				
					SpLog.i(TAG, "Price From Store is: " + productPriceText) ;
				}
				else {
					BigDecimal planPrice = product.PlanPrice;

					// The plan's own price is shown above its currency. Values over 100 are
					// rounded to whole numbers, so 149.6 shows as 150. Smaller values use the
					// double's text, so 9.99 shows as 9.99 and 5 shows as 5.0.
					String planPriceAsString = planPrice.doubleValue() > 100?  String.valueOf(Math.round(planPrice.doubleValue())) : String.valueOf(planPrice.doubleValue());
					productPriceText = (planPriceAsString + "\n" + product.PlanPriceCurrency).toString();
				}
				productPrice.setText(productPriceText);

				//for subscriptions, the number of levels is not shown
				if (!isSubscription) {	
					productAdditionalInfo.setText(getString(R.string.num_levels_format, numberOfLevels));
					productAdditionalInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				}
			} else {
				//disabled- product was purchased
				productPrice.setVisibility(View.INVISIBLE);
				// For a plan already bought, the price button is hidden and its text cleared. The
				// info line shows the purchased label with its icon.
				productPrice.setText("");
				productAdditionalInfo.setText(getString(R.string.purchased));
				productAdditionalInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.catalogue_ic_purchased, 0, 0, 0);
			}       
		}	
	}	
}
